package com.gallabex.util.geom;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;

/**
 * A length as OpenDocument writes it: a number and a unit, e.g. "2.5cm", "17.5mm", "1in" or
 * "72pt". toString writes the same form back.
 */
public class Distance implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<String, Double> MILLIMETERS_PER_UNIT = Map.of(
			"mm", 1.0, "cm", 10.0, "m", 1000.0, "in", 25.4, "pt", 25.4 / 72, "pc", 25.4 / 6, "px", 25.4 / 96);

	private final BigDecimal value;
	private final String unit;

	private Distance(BigDecimal value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * @throws IllegalArgumentException if the text is no number followed by a known unit
	 */
	public static Distance valueOf(String text) {
		String trimmed = text.trim();
		int unitStart = 0;
		while (unitStart < trimmed.length() && !Character.isLetter(trimmed.charAt(unitStart))) {
			unitStart++;
		}
		String unit = trimmed.substring(unitStart).toLowerCase(Locale.ROOT);
		if (!MILLIMETERS_PER_UNIT.containsKey(unit)) {
			throw new IllegalArgumentException("Not a distance: " + text);
		}
		try {
			return new Distance(new BigDecimal(trimmed.substring(0, unitStart).trim()), unit);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a distance: " + text, e);
		}
	}

	public double toMillimeters() {
		return value.doubleValue() * MILLIMETERS_PER_UNIT.get(unit);
	}

	/**
	 * @return the given length in this distance's unit
	 */
	public Distance withMillimeters(double millimeters) {
		BigDecimal newValue = BigDecimal.valueOf(millimeters / MILLIMETERS_PER_UNIT.get(unit));
		return new Distance(newValue.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros(), unit);
	}

	@Override
	public String toString() {
		return value.toPlainString() + unit;
	}
}
