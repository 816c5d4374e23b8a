package com.gallabex.report.script;

public class ValueConverter {

	/**
	 * The methods are static. This instance is what getDefaultVariables puts into the script
	 * variables as "valueConverter" and "vc".
	 */
	private static final ValueConverter INSTANCE = new ValueConverter();

	public static ValueConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * Convert values from modal array. Returns the <code>then</code> entry at the
	 * index of the first <code>when</code> entry that matches the input and has a
	 * <code>then</code> counterpart. If there is none, <code>elseObj</code>
	 * is returned.
	 */
	public static Object convertValues(Object in, Object[] when, Object[] then, Object elseObj) {
		// A null when or then array never matches and yields elseObj.
		if (when != null && then != null) {
			if (in != null) {
				for (int i=0; i < when.length; i++) {
					// The first match wins. A when entry with no then entry at its index is
					// skipped. The test is in.equals(when[i]), so an Integer 1 does not match a
					// Long 1.
					if (in.equals(when[i]) && then.length > i) {
						return then[i];
					}
				}
			} else {
				// A null input is matched by null entries in the when array.
				for (int i=0; i < when.length; i++) {
					// A null input matches only a null when entry.
					if (when[i] == null && then.length > i) {
						return then[i];
					}
				}
			}
			// No match was found, return else obj.
			return elseObj;
		}
		return elseObj;
	}

	/**
	 * Mapping one value to another value.
	 */
	public static Object convert(Object in, Object when0, Object then0, Object elseObj) {
		return convertValues(in, new Object[] {when0}, new Object[] {then0}, elseObj);
	}

	/**
	 * Mapping two values to other values. Each when argument is compared with
	 * the input, the following then argument is returned on a match.
	 */
	public static Object convert(Object in, Object when0, Object then0, Object when1, Object then1, Object elseObj) {
		// Arguments pair up positionally, e.g. convert(2, 1, "a", 2, "b", "c") returns "b", and
		// convert(3, 1, "a", 2, "b", "c") returns "c".
		return convertValues(in, new Object[] {when0, when1}, new Object[] {then0, then1}, elseObj);
	}

	public static Object convert(Object in, Object when0, Object then0, Object when1, Object then1,
			Object when2, Object then2, Object elseObj) {
		return convertValues(in, new Object[] {when0, when1, when2}, new Object[] {then0, then1, then2}, elseObj);
	}

	public static Object convert(Object in, Object when0, Object then0, Object when1, Object then1,
			Object when2, Object then2, Object when3, Object then3, Object elseObj) {
		return convertValues(in, new Object[] {when0, when1, when2, when3}, new Object[] {then0, then1, then2, then3}, elseObj);
	}

	public static Object convert(Object in, Object when0, Object then0, Object when1, Object then1,
			Object when2, Object then2, Object when3, Object then3, Object when4, Object then4, Object elseObj) {
		return convertValues(in, new Object[] {when0, when1, when2, when3, when4}, new Object[] {then0, then1, then2, then3, then4}, elseObj);
	}

	public static Object convert(Object in, Object when0, Object then0, Object when1, Object then1,
			Object when2, Object then2, Object when3, Object then3, Object when4, Object then4, Object when5, Object then5, Object elseObj) {
		return convertValues(in, new Object[] {when0, when1, when2, when3, when4, when5}, new Object[] {then0, then1, then2, then3, then4, then5}, elseObj);
	}

	/**
	 * Convert null values into a substitute values. If in is not null, then it is simply returned,
	 * else the substitute is returned.
	 *
	 * @param in The value
	 * @param nullSubstitute The substitute for null
	 */
	public static Object convertNull(Object in, Object nullSubstitute) {
		if (in != null) {
			return in;
		} else {
			return nullSubstitute;
		}
	}
	
	/**
	 * Concatenates strings. If in is null, the result is null; a null prefix or
	 * postfix is left out.
	 *
	 * @param prefix A prefix
	 * @param in Any object. The object's toString() is used.
	 * @param postfix A postfix
	 * @return the concatenated string
	 */
	public static String concat(String prefix, Object in, String postfix) {
		String result = null;
		// A null input gives null even when a prefix or postfix is given. A toString() returning
		// null also gives null.
		if (in != null) {
			String value = in.toString();
			if (value != null) {
				// The capacity is sized to the exact result length, e.g. "(" + "42" + ")" gives 4.
				int len = value.length();
				if (prefix != null) {
					len += prefix.length();
				}
				if (postfix != null) {
					len += postfix.length();
				}
				StringBuilder sb = new StringBuilder(len);
				if (prefix != null) {
					sb.append(prefix);
				}
				sb.append(value);
				if (postfix != null) {
					sb.append(postfix);
				}
				result = sb.toString();
			}
		}
		return result;
	}

}
