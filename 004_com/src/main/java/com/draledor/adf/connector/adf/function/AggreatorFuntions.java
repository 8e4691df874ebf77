/*
 * Static helpers used by the aggregation code to shift and parse dates, turn loosely typed values
 * into int, long or BigDecimal, and add two values by a field's declared type. Numeric conversions
 * are lenient: null, empty or unparsable input becomes zero rather than an error. Decimal values
 * are scaled with ROUND_UP, which rounds away from zero. Text results drop trailing zeros and
 * never use exponent notation, so sums and quotients come back as strings such as "3.01" or "100".
 */
package com.draledor.adf.connector.adf.function;

import com.draledor.adf.connector.adf.function.AggregatorParam.AggregatorField;
import com.draledor.adf.grid.common.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class AggreatorFuntions {
	public static Date addSecond(Date dt, int add) {
		return addTime(dt, Calendar.SECOND, add);
	}

	public static Date addYear(Date dt, int add) {
		return addTime(dt, Calendar.YEAR, add);
	}

	public static Date addMonth(Date dt, int add) {
		return addTime(dt, Calendar.MONTH, add);
	}

	public static Date addDay(Date dt, int add) {
		return addTime(dt, Calendar.DAY_OF_MONTH, add);
	}

	public static Date addHour(Date dt, int add) {
		return addTime(dt, Calendar.HOUR_OF_DAY, add);
	}

	public static Date addMinute(Date dt, int add) {
		return addTime(dt, Calendar.MINUTE, add);
	}

	/**
	 * Returns null when either the value or the format is null or empty, so callers such as
	 * timePeriodCheck treat that input as no date.
	 */
	public static Date toDate(String value, String fmt) {
		if (StringUtils.isEmpty(value) || StringUtils.isEmpty(fmt))
			return null;
		Date dt = DateUtil.stringToDate(value, fmt);
		return dt;
	}

	/**
	 * Calendar.add carries overflow into larger fields, so adding 1 month to 31 January gives the
	 * last day of February; a null date passes through as null.
	 */
	public static Date addTime(Date dt, int field, int add) {
		if (dt == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		calendar.add(field, add);
		return calendar.getTime();
	}

	public static String fmtDate(Date dt, String fmt) {
		return DateUtil.format(dt, fmt);
	}

	public static String substringBefore(String str, String separator) {
		return StringUtils.substringBefore(str, separator);
	}

	public static String getCurrentTimeStamp(String fmt) {
		return DateUtil.format(new Date(), fmt);
	}

	/**
	 * The range is half-open in epoch milliseconds: a time equal to min passes and a time equal to
	 * max fails; empty or unparsable values fail.
	 */
	public static boolean timePeriodCheck(String value, String fmt, long min, long max) {
		Date date = toDate(value, fmt);
		if (date != null) {
			long time = date.getTime();
			return time >= min && time < max;
		}
		return false;
	}

	/**
	 * Both operands are first scaled to scale with ROUND_UP, and the quotient is rounded up again;
	 * for example 1 / 3 at scale 2 gives 1.00 / 3.00 = 0.34, returned as "0.34". A zero
	 * denominator yields "0" instead of an ArithmeticException.
	 */
	public static String divideToString(Object numerator, Object denominator, int scale) {

		BigDecimal deno = toBigDecimal(denominator, scale);
		BigDecimal num = toBigDecimal(numerator, scale);
		if (deno == null || deno.compareTo(BigDecimal.ZERO) == 0) {
			return "0";
		}
		BigDecimal result = num.divide(deno, scale, BigDecimal.ROUND_UP);
		return toPlainString(result, scale);
	}

	public static String toPlainString(Object value, int scale) {
		return toPlainString(value, scale, BigDecimal.ROUND_UP);
	}

	/**
	 * return a plain String without trailing zeros.
	 */
	public static String toPlainString(Object value, int scale, int roundingMode) {
		// stripTrailingZeros can give a negative scale such as 1E+2, and toPlainString turns that
		// back into "100"; "2.50" becomes "2.5".
		BigDecimal bd = toBigDecimal(value, scale, roundingMode);
		return bd.stripTrailingZeros().toPlainString();
	}

	public static BigDecimal toBigDecimal(Object value, int scale) {
		return toBigDecimal(value, scale, BigDecimal.ROUND_UP);
	}

	/**
	 * A BigDecimal argument is returned unchanged and keeps its own scale. Any other value goes
	 * through toString, and a value that is null, empty or not a valid number (that failure is
	 * logged) becomes zero at the requested scale.
	 */
	public static BigDecimal toBigDecimal(Object value, int scale, int roundingMode) {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value != null) {
			String str = value.toString();
			if (!StringUtils.isEmpty(str)) {
				BigDecimal bd = null;
				try {
					bd = new BigDecimal(value.toString());
					bd = bd.setScale(scale, roundingMode);
					return bd;
				} catch (Exception e) {
					LogUtil.getCoreLog().error("value:{}", value, e);
				}
				
			}
		}
		BigDecimal bd = new BigDecimal(0);
		bd = bd.setScale(scale, roundingMode);
		return bd;

	}

	/**
	 * Values that are not Integer are parsed from their text with a default of 0, so "3.5" or
	 * "abc" give 0, and a Long is converted through its text.
	 */
	public static int toInt(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Integer)
			return (int) value;
		else
			return NumberUtils.toInt(value.toString());
	}

	public static long toLong(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Long)
			return (long) value;
		else
			return NumberUtils.toLong(value.toString());
	}

	/**
	 * When exactly one argument is null the other is returned; when both are null the result is
	 * null.
	 */
	public static BigDecimal sum(BigDecimal d1, BigDecimal d2) {
		if (d1 != null && d2 != null) {
			return d1.add(d2);
		}
		if (d1 == null)
			return d2;
		if (d2 == null)
			return d1;
		return new BigDecimal(0);
	}

	/**
	 * The field's type picks the arithmetic. For NUMBER each side is scaled first, so with scale
	 * 2, "1.005" + "2" gives 1.01 + 2.00 = "3.01". Int and long sums wrap on overflow. A field
	 * with no known type yields null.
	 */
	public static String sum(Object v1, Object v2, AggregatorField field) {
		if (field.isInt()) {
			int result = AggreatorFuntions.toInt(v1) + AggreatorFuntions.toInt(v2);
			return String.valueOf(result);
		} else if (field.isLong()) {
			long result = AggreatorFuntions.toLong(v1) + AggreatorFuntions.toLong(v2);
			return String.valueOf(result);
		} else if (field.isNumber()) {
			BigDecimal bd1 = AggreatorFuntions.toBigDecimal(v1, field.scale);
			BigDecimal bd2 = AggreatorFuntions.toBigDecimal(v2, field.scale);
			BigDecimal result = bd1.add(bd2);
			return result.stripTrailingZeros().toPlainString();
		}
		return null;
	}

	public static int sum(int d1, int d2) {
		return d1 + d2;
	}

	public static double sum(double d1, double d2) {
		return d1 + d2;
	}

	public static long sum(long d1, long d2) {
		return d1 + d2;
	}

	/**
	 * For INT and LONG the value's text is parsed with a default of 0; for NUMBER the text must be
	 * a valid decimal, or the BigDecimal constructor throws.
	 */
	public static Object toNumber(Object value, AggregatorField field) {
		if (field.isInt()) {
			return NumberUtils.toInt("" + value);
		} else if (field.isLong()) {
			return NumberUtils.toLong("" + value);
		} else if (field.isNumber()) {
			BigDecimal bd = new BigDecimal(value.toString());
			bd = bd.setScale(field.scale, BigDecimal.ROUND_UP);
			return bd;
		}
		return null;
	}

	/**
	 * Strips the hyphens from a random UUID, leaving 32 hex characters.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
}
