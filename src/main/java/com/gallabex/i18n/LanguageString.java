package com.gallabex.i18n;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text given in several languages. A language without its own text gets the first one given.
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
		String text = texts.get(language);
		if (text == null && !texts.isEmpty()) {
			text = texts.values().iterator().next();
		}
		return text;
	}

	@Override
	public String toString() {
		return texts.toString();
	}
}
