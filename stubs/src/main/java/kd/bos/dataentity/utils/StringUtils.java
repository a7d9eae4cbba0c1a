// Stand-in string helpers of the platform's data-entity library.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(Object s) {
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNumeric(String s) {
		return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}

	public static boolean isNumericString(String s) {
		return isNumeric(s);
	}

	public static String join(Object[] items, String sep) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			b.append(i > 0 ? sep : "").append(items[i]);
		}
		return b.toString();
	}

	public static String join(Collection<?> items, String sep) {
		return join(items.toArray(), sep);
	}

	public static String randomNumber(int length) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append(ThreadLocalRandom.current().nextInt(10));
		}
		return b.toString();
	}

	public static String substringBefore(String s, String sep) {
		if (isEmpty(s) || sep == null) {
			return s;
		}
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	public static String substringBeforeLast(String s, String sep) {
		if (isEmpty(s) || isEmpty(sep)) {
			return s;
		}
		int i = s.lastIndexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}
}
