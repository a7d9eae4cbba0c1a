/*
 * Reports whether a regular expression matches anywhere in a string.
 */
package kd.bos.portal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatchUtils {
	
	public static Boolean regexMatch(String regEx, String matcherStr) {
		Boolean flag = false;
		// 创建一个 Pattern 对象
		Pattern p = Pattern.compile(regEx);
		// 然后创建一个 Matcher 对象
		Matcher m = p.matcher(matcherStr);
		// find() succeeds on a partial match, so \d+ against ab12 gives true; the pattern is
		// compiled again on every call.
		if (!m.find()) {
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	public static void main(String[] args) {
	}
}
