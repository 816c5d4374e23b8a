package com.gallabex.i18n;

import java.util.Locale;

/**
 * The locale of the current thread, e.g. while a template is written in the reader's language.
 */
public class LocaleHelper {

	private static final ThreadLocal<Locale> THREAD_LOCALE = new ThreadLocal<Locale>();

	public static void setForThread(Locale locale) {
		THREAD_LOCALE.set(locale);
	}

	public static void removeForThread() {
		THREAD_LOCALE.remove();
	}
}
