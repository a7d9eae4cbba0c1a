// Stand-in developer portal helpers: the developer identifier of this environment (system property developer.isv).
package kd.bos.devportal.common.util;

public class AppUtils {
	public static String getDeveloperInfo() {
		return System.getProperty("developer.isv");
	}
}
