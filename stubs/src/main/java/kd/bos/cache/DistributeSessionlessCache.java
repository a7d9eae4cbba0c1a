// Stand-in distributed cache: string values by key, and maps of values by type, kept in memory.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

	public String get(String key) {
		return values.get(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	/**
	 * The timeout is ignored here, so the value stays until removed or cleared, unlike the
	 * platform cache, which expires it.
	 */
	public void put(String key, String value, int timeoutSeconds) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}

	public String get(String type, String key) {
		return types.getOrDefault(type, Map.of()).get(key);
	}

	public void put(String type, String key, String value) {
		types.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(key, value);
	}

	public void put(String type, Map<String, String> entries) {
		types.computeIfAbsent(type, t -> new LinkedHashMap<>()).putAll(entries);
	}

	public Map<String, String> getAll(String type) {
		return new LinkedHashMap<>(types.getOrDefault(type, Map.of()));
	}

	public void remove(String type, String key) {
		types.getOrDefault(type, new LinkedHashMap<>()).remove(key);
	}

	public void remove(String type, String[] keys) {
		for (String key : keys) {
			remove(type, key);
		}
	}

	public void removeType(String type) {
		types.remove(type);
	}

	/** Host side: forgets everything. */
	public void clear() {
		values.clear();
		types.clear();
	}
}
