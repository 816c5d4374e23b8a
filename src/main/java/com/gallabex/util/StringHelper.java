package com.gallabex.util;

/**
 * Null-safe string functions. The methods are static; the instance is what the script variables
 * offer as "stringHelper" and "sh".
 */
public class StringHelper {

	private static final StringHelper INSTANCE = new StringHelper();

	public static StringHelper getInstance() {
		return INSTANCE;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * @return the trimmed value, or null for null
	 */
	public static String trim(String value) {
		return value == null ? null : value.trim();
	}

	/**
	 * Replaces every occurrence of <code>from</code>; a null or empty <code>from</code> leaves the value unchanged.
	 */
	public static String replace(String value, String from, String to) {
		if (value == null || isEmpty(from)) {
			return value;
		}
		return value.replace(from, to == null ? "" : to);
	}

	/**
	 * Replaces pairwise, in array order: <code>from[i]</code> by <code>to[i]</code>.
	 */
	public static String replace(String value, String[] from, String[] to) {
		String result = value;
		for (int i = 0; i < from.length && i < to.length; i++) {
			result = replace(result, from[i], to[i]);
		}
		return result;
	}

	/**
	 * @return the first line that holds more than white space, trimmed, or null if there is none
	 */
	public static String getFirstNonEmptyLine(String value) {
		if (value != null) {
			for (String line : value.split("\\r?\\n|\\r")) {
				if (line.trim().length() > 0) {
					return line.trim();
				}
			}
		}
		return null;
	}
}
