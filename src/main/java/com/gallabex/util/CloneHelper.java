package com.gallabex.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Copies collections together with their elements: an element that offers a public clone() is
 * cloned, any other element is shared by original and copy. A null collection gives null.
 */
public class CloneHelper {

	public static <K, V> Map<K, V> deepCloneMap(Map<K, V> map) {
		if (map == null) {
			return null;
		}
		Map<K, V> clone = new HashMap<K, V>(map.size() * 2);
		for (Map.Entry<K, V> entry : map.entrySet()) {
			clone.put(entry.getKey(), cloneElement(entry.getValue()));
		}
		return clone;
	}

	public static <T> ArrayList<T> deepCloneArrayList(ArrayList<T> list) {
		if (list == null) {
			return null;
		}
		ArrayList<T> clone = new ArrayList<T>(list.size());
		for (T element : list) {
			clone.add(cloneElement(element));
		}
		return clone;
	}

	public static <T> HashSet<T> deepCloneHashSet(HashSet<T> set) {
		if (set == null) {
			return null;
		}
		HashSet<T> clone = new HashSet<T>(set.size() * 2);
		for (T element : set) {
			clone.add(cloneElement(element));
		}
		return clone;
	}

	@SuppressWarnings("unchecked")
	private static <T> T cloneElement(T element) {
		if (element instanceof Cloneable) {
			try {
				Method cloneMethod = element.getClass().getMethod("clone");
				return (T) cloneMethod.invoke(element);
			} catch (ReflectiveOperationException | RuntimeException e) {
				// no public clone(): the element is shared
			}
		}
		return element;
	}
}
