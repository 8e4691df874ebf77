package com.draledor.inner;

/**
 * Text helpers of the generated curation logic: the code a customize XML writes (values, tests,
 * hooks) and the generated column code call them. Copied beside the generated class and compiled
 * and packed with it. A null value stays null.
 */
public final class StringInner {

	private StringInner() {
	}

	/**
	 * The value as text; null stays null.
	 */
	public static String toStr(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * True for null and for empty text.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || String.valueOf(value).isEmpty();
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	public static String trim(Object value) {
		return value == null ? null : String.valueOf(value).trim();
	}

	public static String upper(Object value) {
		return value == null ? null : String.valueOf(value).toUpperCase();
	}

	public static String lower(Object value) {
		return value == null ? null : String.valueOf(value).toLowerCase();
	}

	/**
	 * The text from begin to end, both kept within the text: substr("ABCD", 1, 9) gives "BCD".
	 */
	public static String substr(Object value, int begin, int end) {
		if (value == null) {
			return null;
		}
		String s = String.valueOf(value);
		int from = Math.max(0, Math.min(begin, s.length()));
		int to = Math.max(from, Math.min(end, s.length()));
		return s.substring(from, to);
	}

	/**
	 * The values joined, a null value as empty text.
	 */
	public static String concat(Object... values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (value != null) {
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * The value, or the default when it is empty.
	 */
	public static String nvl(Object value, String defaultValue) {
		return isEmpty(value) ? defaultValue : String.valueOf(value);
	}

	/**
	 * True when both are null or have the same text.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : b != null && String.valueOf(a).equals(String.valueOf(b));
	}
}
