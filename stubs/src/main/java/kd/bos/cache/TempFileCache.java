// Stand-in temporary file cache: uploaded file contents by URL, kept in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/** Keeps a file; returns its URL. */
	public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
		// timeoutSeconds is ignored: the file stays until cleared, unlike the platform, which
		// expires it.
		String url = "tempfile/download.do?configKey=redis.serversConfig&id=tempfile-" + kd.bos.id.ID.genLongId() + "/" + name;
		files.put(url, data);
		return url;
	}

	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
		try {
			return saveAsUrl(name, in.readAllBytes(), timeoutSeconds);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public InputStream getInputStream(String url) {
		byte[] data = files.get(url);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	void clear() {
		files.clear();
	}
}
