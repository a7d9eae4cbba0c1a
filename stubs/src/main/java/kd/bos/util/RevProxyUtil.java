// Stand-in reverse-proxy helper.
package kd.bos.util;

public class RevProxyUtil {
	public static String addSlash(String url) {
		return url != null && !url.endsWith("/") ? url + "/" : url;
	}

	public static String removeSlash(String url) {
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The separator that appends a parameter to a URL: "&" when it has a query already, else "?". */
	public static String getHttpParamCollectFlag(String url) {
		return url != null && url.contains("?") ? "&" : "?";
	}
}
