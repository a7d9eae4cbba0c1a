// Stand-in local memory cache: values by key, kept in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}

	void clear() {
		values.clear();
	}
}
