package com.draledor.adf.grid.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates by SimpleDateFormat patterns and day arithmetic on epoch milliseconds, in the JVM's
 * time zone.
 */
public class DateUtil {

	/**
	 * The text read with the pattern, or null when it cannot be read.
	 */
	public static Date parse(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Same as {@link #parse(String, String)}.
	 */
	public static Date stringToDate(String text, String pattern) {
		return parse(text, pattern);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The time moved by the given number of calendar days.
	 */
	public static long addDay(long time, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/**
	 * The start (00:00:00.000) of the current day.
	 */
	public static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
