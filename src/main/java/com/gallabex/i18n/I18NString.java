package com.gallabex.i18n;

import java.io.Serializable;

/**
 * A text that is written in the reader's language.
 */
public interface I18NString extends Serializable {

	/**
	 * @param language a language code such as "de"
	 */
	public String getString(String language);
}
