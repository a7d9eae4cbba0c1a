// Stand-in signing helpers: SHA-256 of a text as lower-case hex.
package kd.bos.login.utils;

public class ShaSignUtils {
	public static String getSHA256StrJava1(String text) {
		try {
			byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
