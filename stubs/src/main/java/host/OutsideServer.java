// Stand-in outside servers: one small HTTP server on 127.0.0.1 (a free port) whose routes answer as the outside services do.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OutsideServer {
	/** A route: answers one request with a response body (status 200), or throws {@link Failure}. */
	public interface Route {
		String answer(Request r) throws Exception;
	}

	/** A request as a route sees it. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> headers;
		public final String body;

		Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		/** A parameter of the query string or, failing that, of a form-encoded body. */
		public String param(String name) {
			String v = query.get(name);
			return v != null || body.isEmpty() || body.startsWith("{") ? v : parse(body).get(name);
		}

		/** The body as a JSON object (empty when there is none). */
		public JSONObject json() {
			return body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
		}

		/** A header (names lower-cased). */
		public String header(String name) {
			return headers.get(name.toLowerCase());
		}
	}

	/** Thrown by a route to answer with another status. */
	public static class Failure extends RuntimeException {
		final int status;

		public Failure(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	/** Route sets registered when the server starts: classes with a static register() method. */
	private static final String[] ROUTE_SETS = { "host.SysintRoutes", "host.BaseRoutes", "host.PortalRoutes", "host.YzjRoutes" };
	private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
	private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Object>> DATA = new ConcurrentHashMap<>();
	private static HttpServer server;
	private static String url;

	/** Adds a route for a path ("/esign/apply"); a path ending in "/" answers every path below it. */
	public static void register(String path, Route route) {
		ROUTES.put(path, route);
	}

	/** A system property the project reads as a base URL, pointed at the server plus a path when it starts. */
	public static void setting(String property, String path) {
		SETTINGS.put(property, path);
		if (url != null) {
			System.setProperty(property, url + path);
		}
	}

	/** Starts the server once (routes, settings) and returns its base URL, "http://127.0.0.1:port". */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", OutsideServer::handle);
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "outside-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort();
			for (String set : ROUTE_SETS) {
				try {
					Class.forName(set).getMethod("register").invoke(null);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot register routes of " + set, e);
				}
			}
		}
		SETTINGS.forEach((p, path) -> System.setProperty(p, url + path));
		return url;
	}

	/** What a service keeps between requests (one map per name); forgotten on reset. */
	public static Map<String, Object> data(String name) {
		return DATA.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
	}

	/** Forgets what every service kept. */
	public static void reset() {
		DATA.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Route route = ROUTES.get(path);
		String best = "";
		for (String p : ROUTES.keySet()) {
			if (route == null && p.endsWith("/") && path.startsWith(p) && p.length() > best.length()) {
				best = p;
			}
		}
		if (route == null && !best.isEmpty()) {
			route = ROUTES.get(best);
		}
		Map<String, String> headers = new LinkedHashMap<>();
		ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
		int status = 200;
		String answer;
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			if (route == null) {
				throw new Failure(404, "no route " + path);
			}
			answer = route.answer(new Request(ex.getRequestMethod(), path, parse(ex.getRequestURI().getRawQuery()), headers,
					body.toString(StandardCharsets.UTF_8)));
		} catch (Failure f) {
			status = f.status;
			answer = f.getMessage();
		} catch (Exception e) {
			status = 500;
			answer = String.valueOf(e);
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parse(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty()) {
					m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
				}
			}
		}
		return m;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
