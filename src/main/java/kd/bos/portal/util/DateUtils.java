package kd.bos.portal.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtils {

	/**
	 * A null date gives an empty string.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the JVM's default time zone and locale.
		return new SimpleDateFormat(pattern).format(date);
	}
}
