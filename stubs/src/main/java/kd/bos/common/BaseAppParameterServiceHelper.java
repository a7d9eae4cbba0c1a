// Stand-in base app parameters: the store's bas_baseparameter rows (key, value) as a map.
package kd.bos.common;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;

public class BaseAppParameterServiceHelper {
	public static Map<String, Object> getParameterFromCache() {
		Map<String, Object> out = new LinkedHashMap<>();
		Store.find("bas_baseparameter").forEach(r -> out.put(r.getString("key"), r.get("value")));
		return out;
	}

	/** One base app parameter (null when not set). */
	public static Object getParameterFromCache(String key) {
		return getParameterFromCache().get(key);
	}
}
