package com.gallabex.util;

/**
 * Offered to scripts as a default variable; see ScriptHelper.getDefaultVariables.
 */
public class HtmlHelper {

	private static final HtmlHelper INSTANCE = new HtmlHelper();

	public static HtmlHelper getInstance() {
		return INSTANCE;
	}
}
