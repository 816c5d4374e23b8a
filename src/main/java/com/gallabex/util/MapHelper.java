/*
 * Creates an empty HashMap; a negative capacity throws IllegalArgumentException.
 */
package com.gallabex.util;

import java.util.HashMap;

/**
 * Factory methods for maps.
 */
public class MapHelper {

	public static <K, V> HashMap<K, V> createHashMap(int initialCapacity) {
		return new HashMap<K, V>(initialCapacity);
	}
}
