// Stand-in string helpers of the sign-in utilities.
package kd.bos.login.utils;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** A string of random digits. */
	public static String randomNumber(int length) {
		StringBuilder b = new StringBuilder();
		java.util.Random r = new java.util.Random();
		for (int i = 0; i < length; i++) {
			b.append(r.nextInt(10));
		}
		return b.toString();
	}
}
