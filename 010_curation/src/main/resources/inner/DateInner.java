package com.draledor.inner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the generated curation logic: the code a customize XML writes and the generated
 * datetime code call them. Copied beside the generated class and compiled and packed with it. A
 * date is a Date, a number of milliseconds, or a text in yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or
 * yyyyMMdd; null stays null.
 */
public final class DateInner {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final String[] TEXT_PATTERNS = { DEFAULT_PATTERN, "yyyy-MM-dd", "yyyyMMdd" };

	private DateInner() {
	}

	/**
	 * The date; null when the value is empty or a text in none of the known patterns.
	 */
	public static Date toDate(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = String.valueOf(value).trim();
		for (String pattern : TEXT_PATTERNS) {
			if (text.length() == pattern.length()) {
				Date date = parse(text, pattern);
				if (date != null) {
					return date;
				}
			}
		}
		return null;
	}

	/**
	 * The text in the pattern as a date; null when it does not parse.
	 */
	public static Date parse(Object text, String pattern) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return format.parse(String.valueOf(text).trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The date in the pattern: format("2017-03-05", "yyyyMMdd") gives "20170305".
	 */
	public static String format(Object value, String pattern) {
		Date date = toDate(value);
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * A date as yyyy-MM-dd HH:mm:ss; a text is kept as it is.
	 */
	public static String toText(Object value) {
		if (value == null || value instanceof String) {
			return (String) value;
		}
		return format(value, DEFAULT_PATTERN);
	}

	/**
	 * The current time in the pattern.
	 */
	public static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
