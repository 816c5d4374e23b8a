package com.gallabex.time;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates and times, the java.time values as well as Date, in the time zone of this VM.
 * Instances are immutable and may be shared by threads.
 */
public class TimeFormatter {

	private final DateTimeFormatter formatter;

	private TimeFormatter(DateTimeFormatter formatter) {
		// the zone serves values that carry none, such as a Date or a pattern that prints a zone
		this.formatter = formatter.withZone(ZoneId.systemDefault());
	}

	/**
	 * @param pattern a pattern of {@link DateTimeFormatter}, e.g. "yyyy-MM-dd"
	 */
	public static TimeFormatter getInstance(String pattern) {
		return new TimeFormatter(DateTimeFormatter.ofPattern(pattern));
	}

	public static TimeFormatter getDateInstance(FormatStyle style, Locale locale) {
		return new TimeFormatter(DateTimeFormatter.ofLocalizedDate(style).withLocale(locale));
	}

	public static TimeFormatter getTimeInstance(FormatStyle style, Locale locale) {
		return new TimeFormatter(DateTimeFormatter.ofLocalizedTime(style).withLocale(locale));
	}

	public static TimeFormatter getDateTimeInstance(FormatStyle dateStyle, FormatStyle timeStyle, Locale locale) {
		return new TimeFormatter(DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle).withLocale(locale));
	}

	public String format(Temporal temporal) {
		return formatter.format(temporal);
	}

	public String format(Date date) {
		return formatter.format(date.toInstant());
	}
}
