// Stand-in KSQL helpers: a database URL given URL-encoded, decoded.
package kd.bos.ksql;

public class KSqlUtil {
	public static String decodeUrl(String url) {
		return url == null ? null : java.net.URLDecoder.decode(url, java.nio.charset.StandardCharsets.UTF_8);
	}
}
