// Stand-in HTTP client of the platform's utility library: real HTTP with java.net, answers the body as text.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {
	/** GET with the body's entries as query parameters. */
	public static String get(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
		String query = form(body);
		return send("GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, header, null, null);
	}

	/** POST of the body's entries, form-encoded. */
	public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
		return send("POST", url, header, "application/x-www-form-urlencoded;charset=UTF-8", form(body));
	}

	/** POST of a JSON text. */
	public static String postjson(String url, Map<String, String> header, String json) throws IOException {
		return send("POST", url, header, "application/json;charset=UTF-8", json);
	}

	private static String form(Map<String, ?> body) {
		StringBuilder b = new StringBuilder();
		if (body != null) {
			for (Map.Entry<String, ?> e : body.entrySet()) {
				b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
			}
		}
		return b.toString();
	}

	private static String send(String method, String url, Map<String, String> header, String type, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		if (header != null) {
			header.forEach(c::setRequestProperty);
		}
		if (body != null) {
			c.setDoOutput(true);
			if (c.getRequestProperty("Content-Type") == null) {
				c.setRequestProperty("Content-Type", type);
			}
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (status >= 400) {
			throw new IOException("HTTP " + status + " from " + url + ": " + text);
		}
		return text;
	}
}
