// Stand-in string helpers of the platform's utility library.
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isNumeric(String s) {
		return kd.bos.dataentity.utils.StringUtils.isNumeric(s);
	}

	public static boolean isNumericString(String s) {
		return kd.bos.dataentity.utils.StringUtils.isNumericString(s);
	}

	public static String randomNumber(int length) {
		return kd.bos.dataentity.utils.StringUtils.randomNumber(length);
	}

	public static String substringBefore(String s, String sep) {
		return kd.bos.dataentity.utils.StringUtils.substringBefore(s, sep);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** The value as text; null stays null (LogoUtils tells a cache miss by it). */
	public static String getStringValue(Object o) {
		return o == null ? null : o.toString();
	}
}
