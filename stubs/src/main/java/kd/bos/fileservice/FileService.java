// Stand-in file service: attachment files by URL, kept in memory.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/** Host side: keeps an uploaded file. */
	public void upload(String url, byte[] data) {
		files.put(url, data);
	}

	/** Keeps an item's content under its path; returns the path. */
	public String upload(FileItem item) {
		try {
			files.put(item.getPath(), item.getInputStream().readAllBytes());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return item.getPath();
	}

	public void delete(String url) {
		files.remove(url);
	}

	/** Host side: whether a file is kept under this path. */
	public boolean exists(String url) {
		return files.containsKey(url);
	}

	public InputStream getInputStream(String url) {
		byte[] data = files.get(url);
		if (data == null) {
			throw new IllegalArgumentException("no file " + url);
		}
		return new ByteArrayInputStream(data);
	}
}
