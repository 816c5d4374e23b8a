package com.gallabex.util;

/**
 * Offered to scripts as a default variable; see ScriptHelper.getDefaultVariables.
 */
public class NumberHelper {

	private static final NumberHelper INSTANCE = new NumberHelper();

	public static NumberHelper getInstance() {
		return INSTANCE;
	}
}
