package com.gallabex.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An amount of money with its currency symbol, e.g. 12.50 and "EUR".
 */
public class CurrencyAmount implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BigDecimal amount;
	private final String symbol;

	public CurrencyAmount(BigDecimal amount, String symbol) {
		this.amount = amount;
		this.symbol = symbol;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Formats the amount with two decimals as the language writes numbers, followed by the symbol,
	 * e.g. "1.234,50 EUR" for "de" and "1,234.50 EUR" for "en".
	 */
	public String format(String language) {
		Locale locale = language != null ? new Locale(language) : Locale.getDefault();
		NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		String formatted = numberFormat.format(amount);
		return symbol != null ? formatted + " " + symbol : formatted;
	}
}
