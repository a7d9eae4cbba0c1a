// Stand-in string helper of the SQL layer: null-safe equality.
package kd.bos.ksql.util;

public class StringUtil {
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
