// Stand-in URL service: the domain URL comes from the setting "domain.contextUrl".
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/portal");
	}

	public static String getCheckAuthImageUrl(String path) {
		return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
	}

	/** The download URL of an attachment path. */
	public static String getAttachmentFullUrl(String path) {
		return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=/" + (path.startsWith("/") ? path.substring(1) : path);
	}

	public static String getImageFullUrl(String path) {
		return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/" + (path.startsWith("/") ? path.substring(1) : path);
	}
}
