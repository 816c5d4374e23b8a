package com.gallabex.time;

import com.gallabex.i18n.I18NString;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * A date with the time to the minute, written as the reader's language writes them.
 */
public class I18NDateMinute implements I18NString {

	private static final long serialVersionUID = 1L;

	private final LocalDateTime dateTime;

	/**
	 * @param dateTime seconds and smaller parts are dropped
	 */
	public I18NDateMinute(LocalDateTime dateTime) {
		this.dateTime = dateTime.truncatedTo(ChronoUnit.MINUTES);
	}

	/**
	 * @return the medium date and the short time form of the language, e.g. "01.03.2024, 14:05" for "de"
	 */
	@Override
	public String getString(String language) {
		return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
				.withLocale(new Locale(language)).format(dateTime);
	}

	@Override
	public String toString() {
		return dateTime.toString();
	}
}
