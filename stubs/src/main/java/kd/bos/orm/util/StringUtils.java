// Stand-in ORM string helpers.
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}
}
