// Stand-in path security: a file path in normal form (no "." or ".." steps).
package kd.bos.login.utils;

public class SecurityUtils {
	public static String normalize(String path) {
		return path == null ? null : java.nio.file.Paths.get(path).normalize().toString();
	}
}
