package com.gallabex.i18n;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text given in several languages.
 */
public class LanguageString implements I18NString {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> texts;

	/**
	 * @param texts the text by language code, e.g. {"de": "Rechnung", "en": "Invoice"}
	 */
	public LanguageString(Map<String, String> texts) {
		this.texts = new LinkedHashMap<String, String>(texts);
	}

	@Override
	public String getString(String language) {
		return texts.get(language);
	}
}
