package com.gallabex.time;

import com.gallabex.i18n.I18NString;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/**
 * A calendar date that is written as the reader's language writes dates.
 */
public class I18NDate implements I18NString {

	private static final long serialVersionUID = 1L;

	private final LocalDate date;

	public I18NDate(LocalDate date) {
		this.date = date;
	}

	/**
	 * @return the medium date form of the language, e.g. "01.03.2024" for "de"
	 */
	@Override
	public String getString(String language) {
		return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(new Locale(language)).format(date);
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
