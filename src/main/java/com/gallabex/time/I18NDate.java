package com.gallabex.time;

import com.gallabex.i18n.I18NString;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.Objects;

/**
 * A calendar date that is written as the reader's language writes dates.
 */
public class I18NDate implements I18NString {

	private static final long serialVersionUID = 1L;

	private final LocalDate date;

	public I18NDate(LocalDate date) {
		this.date = Objects.requireNonNull(date);
	}

	public LocalDate getDate() {
		return date;
	}

	/**
	 * @return the medium date form of the language, e.g. "01.03.2024" for "de"
	 */
	@Override
	public String getString(String language) {
		return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(new Locale(language)).format(date);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof I18NDate && date.equals(((I18NDate) other).date);
	}

	@Override
	public int hashCode() {
		return date.hashCode();
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
