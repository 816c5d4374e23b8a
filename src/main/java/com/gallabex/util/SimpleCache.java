package com.gallabex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that threads may share. When it is full, the entry used least recently is
 * dropped.
 */
public class SimpleCache<T> {

	private final Map<String, T> elements;

	public SimpleCache(final int maxElements) {
		elements = new LinkedHashMap<String, T>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				return size() > maxElements;
			}
		};
	}

	public synchronized T getElement(String key) {
		return elements.get(key);
	}

	public synchronized void putElement(String key, T element) {
		elements.put(key, element);
	}
}
