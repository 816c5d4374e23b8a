package com.gallabex.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A {@link MessageFormat} pattern in several languages together with its arguments, which are the
 * elements of this list. Arguments that are I18NStrings are written in the same language.
 */
public class I18NPattern extends ArrayList<Object> implements I18NString {

	private static final long serialVersionUID = 1L;

	private final I18NString pattern;

	/**
	 * @param pattern e.g. "{0} von {1}" and "{0} of {1}"
	 */
	public I18NPattern(I18NString pattern, Object... arguments) {
		super(Arrays.asList(arguments));
		this.pattern = pattern;
	}

	@Override
	public String getString(String language) {
		Object[] arguments = toArray();
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] instanceof I18NString) {
				arguments[i] = ((I18NString) arguments[i]).getString(language);
			}
		}
		return new MessageFormat(pattern.getString(language), new Locale(language)).format(arguments);
	}
}
