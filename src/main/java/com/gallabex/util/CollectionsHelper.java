/*
 * Creates lists: mutable ArrayLists, empty, presized or copied from a collection, and a read-only
 * list of given elements.
 */
package com.gallabex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Factory methods for collections.
 */
public class CollectionsHelper {

	public static <T> ArrayList<T> createArrayList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> createArrayList(int initialCapacity) {
		return new ArrayList<T>(initialCapacity);
	}

	public static <T> ArrayList<T> createArrayList(Collection<? extends T> collection) {
		return new ArrayList<T>(collection);
	}

	@SafeVarargs
	public static <T> List<T> createUnmodifiableList(T... elements) {
		// Copying the array keeps later changes to a caller's own array out of the returned list.
		return Collections.unmodifiableList(Arrays.asList(elements.clone()));
	}
}
