/*
 * Maps a value to one of two strings supplied by the caller, based on the boolean that TypeHelper
 * converts it to.
 */
package com.gallabex.report.od;

import com.gallabex.util.TypeHelper;

public class BooleanFormat
{
	private static final BooleanFormat INSTANCE = new BooleanFormat();

	public static BooleanFormat getInstance() {
		return INSTANCE;
	}

	public static String format(Object value, String trueString, String falseString) {
		// The result stays null if the conversion yields null or throws, so the caller gets
		// neither string in those cases.
		String result = null;
		try {
			Boolean booleanValue = TypeHelper.toBoolean(value);
			if (booleanValue == null) {
				result = null;
			} else {
				if (booleanValue.booleanValue() == true) {
					result = trueString;
				} else {
					result = falseString;
				}
			}
		} catch (Exception e) {
			;
		}
		return result;
	}
}
