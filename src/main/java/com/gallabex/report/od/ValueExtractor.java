/*
 * Declares reading a named property of an object, which may throw NoSuchFieldException.
 */
package com.gallabex.report.od;

public interface ValueExtractor {
	public Object getValue(Object object, String property) throws NoSuchFieldException;

}
