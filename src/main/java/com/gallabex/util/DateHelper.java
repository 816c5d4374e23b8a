package com.gallabex.util;

/**
 * Offered to scripts as a default variable; see ScriptHelper.getDefaultVariables.
 */
public class DateHelper {

	private static final DateHelper INSTANCE = new DateHelper();

	public static DateHelper getInstance() {
		return INSTANCE;
	}
}
