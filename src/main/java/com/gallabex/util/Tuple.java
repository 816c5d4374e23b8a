package com.gallabex.util;

import java.io.Serializable;

/**
 * Two values kept together, e.g. a key and its value.
 */
public class Tuple<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public Tuple(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
