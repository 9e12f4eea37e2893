// Stand-in for the maker's platform (com.dranenex.myqdp), which no registry serves: only what this engine calls.
package com.dranenex.myqdp.server.utils;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Text, number, id and time helpers of the platform.
 */
public class StringUtils {

	/**
	 * True for null, an empty or blank text, the text "null", and an empty collection, map or
	 * array.
	 */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			String text = value.toString().trim();
			return text.isEmpty() || "null".equals(text);
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return value.getClass().isArray() && Array.getLength(value) == 0;
	}

	/**
	 * " where field in ('a','b') ", or "" for no values.
	 */
	public static String Array2String(String[] values, String field) {
		return values == null ? "" : set2String(Arrays.asList(values), field);
	}

	/**
	 * " where field in ('a','b') ", or "" for no values.
	 */
	public static String set2String(Collection<?> values, String field) {
		if (isNull(values)) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" where ").append(field).append(" in (");
		int n = 0;
		for (Object value : values) {
			if (n++ > 0) {
				sb.append(',');
			}
			sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
		}
		return sb.append(") ").toString();
	}

	public static int toInt(Object value, int defaultValue) {
		return (int) toLong(value, defaultValue);
	}

	public static long toLong(Object value, long defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A new id of 32 characters.
	 */
	public static String generatoryId32() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", the form Timestamp.valueOf reads back.
	 */
	public static String getTime(long time) {
		return new Timestamp(time).toString().substring(0, 19);
	}

	public static String getCurrentTime() {
		return getTime(System.currentTimeMillis());
	}

	public static Object getValue(Object value, Object defaultValue) {
		return value == null ? defaultValue : value;
	}
}
