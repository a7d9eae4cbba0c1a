// Stand-in edition check: the education edition is a licensed edition, so never.
package kd.bos.login.utils;

public class ModeTypeUtils {
	public static boolean isEducation() {
		return false;
	}
}
