// Stand-in login date helper: parses "yyyy-MM-dd HH:mm:ss".
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static Date parseDate(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
