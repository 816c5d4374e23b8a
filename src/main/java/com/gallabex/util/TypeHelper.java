package com.gallabex.util;

import com.gallabex.time.I18NDate;
import com.gallabex.time.I18NDateMinute;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Converts values between types: the values that TableCell.getValue returns (BigDecimal,
 * CurrencyAmount, LocalDate, LocalDateTime, LocalTime, Boolean, String) and those that templates
 * hand in. Null gives null; a value that cannot be converted throws ParseException. The methods
 * are static; the instance is what the script variables offer as "typeHelper" and "th".
 */
public class TypeHelper {

	private static final TypeHelper INSTANCE = new TypeHelper();

	/** The day a time of day without a date is put on. */
	private static final LocalDate TIME_ONLY_DATE = LocalDate.of(1970, 1, 1);

	public static TypeHelper getInstance() {
		return INSTANCE;
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Booleans as they are, numbers as true unless their integer part is 0, and the texts "true",
	 * "false", "1" and "0".
	 */
	public static Boolean toBoolean(Object value) throws ParseException {
		Object converted = blankToNull(value);
		if (converted == null || converted instanceof Boolean) {
			return (Boolean) converted;
		}
		if (converted instanceof Number) {
			return ((Number) converted).intValue() != 0;
		}
		if (converted instanceof String) {
			String text = ((String) converted).trim();
			if (text.equalsIgnoreCase("true") || text.equals("1")) {
				return Boolean.TRUE;
			}
			if (text.equalsIgnoreCase("false") || text.equals("0")) {
				return Boolean.FALSE;
			}
		}
		throw cannotConvert(value, "Boolean");
	}

	/**
	 * Numbers, the amount of a CurrencyAmount, booleans as 1 or 0, and numeric texts.
	 */
	public static BigDecimal toBigDecimal(Object value) throws ParseException {
		Object converted = blankToNull(value);
		if (converted == null || converted instanceof BigDecimal) {
			return (BigDecimal) converted;
		}
		if (converted instanceof CurrencyAmount) {
			return ((CurrencyAmount) converted).getAmount();
		}
		if (converted instanceof Boolean) {
			return ((Boolean) converted) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (converted instanceof Number || converted instanceof String) {
			try {
				return new BigDecimal(converted.toString().trim());
			} catch (NumberFormatException e) {
				// reported below
			}
		}
		throw cannotConvert(value, "BigDecimal");
	}

	public static Number toNumber(Object value) throws ParseException {
		if (value instanceof Number) {
			return (Number) value;
		}
		return toBigDecimal(value);
	}

	public static Date toDate(Object value) throws ParseException {
		if (value instanceof Date) {
			return (Date) value;
		}
		LocalDateTime dateTime = toLocalDateTime(value);
		return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public static ZonedDateTime toZonedDateTime(Date value) {
		// through the milliseconds, since java.sql.Date and java.sql.Time have no toInstant
		return value == null ? null : Instant.ofEpochMilli(value.getTime()).atZone(ZoneId.systemDefault());
	}

	public static I18NDate toI18NDate(Object value) throws ParseException {
		LocalDateTime dateTime = toLocalDateTime(value);
		return dateTime == null ? null : new I18NDate(dateTime.toLocalDate());
	}

	public static I18NDateMinute toI18NDateMinute(Object value) throws ParseException {
		LocalDateTime dateTime = toLocalDateTime(value);
		return dateTime == null ? null : new I18NDateMinute(dateTime);
	}

	/**
	 * Dates, date-times, times of day (on 1970-01-01), and ISO texts such as "2024-03-01",
	 * "2024-03-01T14:05:09" or "14:05:09".
	 */
	private static LocalDateTime toLocalDateTime(Object value) throws ParseException {
		Object converted = blankToNull(value);
		if (converted == null) {
			return null;
		}
		if (converted instanceof String) {
			String text = ((String) converted).trim();
			try {
				if (text.contains("T")) {
					return LocalDateTime.parse(text);
				} else if (text.contains(":")) {
					return LocalTime.parse(text).atDate(TIME_ONLY_DATE);
				}
				return LocalDate.parse(text).atStartOfDay();
			} catch (DateTimeParseException e) {
				throw cannotConvert(value, "date");
			}
		}
		if (converted instanceof LocalDateTime) {
			return (LocalDateTime) converted;
		}
		if (converted instanceof LocalDate) {
			return ((LocalDate) converted).atStartOfDay();
		}
		if (converted instanceof LocalTime) {
			return ((LocalTime) converted).atDate(TIME_ONLY_DATE);
		}
		throw cannotConvert(value, "date");
	}

	private static Object blankToNull(Object value) {
		if (value instanceof String && ((String) value).trim().length() == 0) {
			return null;
		}
		return value;
	}

	private static ParseException cannotConvert(Object value, String type) {
		return new ParseException("Cannot convert " + value.getClass().getSimpleName() + " \"" + value + "\" to " + type, 0);
	}
}
