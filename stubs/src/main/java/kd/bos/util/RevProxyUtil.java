// Stand-in reverse-proxy helper.
package kd.bos.util;

public class RevProxyUtil {
	public static String removeSlash(String url) {
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
