// Stand-in login page cache: values the sign-in page keeps by region and key (an in-memory cache, emptied by Host.reset).
package kd.bos.login;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheLoginData {
	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CacheLoginData");
	}

	public static void put(String region, String key, String value) {
		cache().put(region + "/" + key, value);
	}

	public static String get(String region, String key) {
		return cache().get(region + "/" + key);
	}

	public static void remove(String region, String key) {
		cache().remove(region + "/" + key);
	}
}
