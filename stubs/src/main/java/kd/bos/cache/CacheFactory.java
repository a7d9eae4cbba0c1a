// Stand-in cache factory: one in-memory cache per region name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return getDistributeSessionlessCache(region, null);
	}

	private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
	private final TempFileCache tempFiles = new TempFileCache();

	/**
	 * The settings are ignored: no timeout or size limit applies, unlike the platform's local
	 * cache.
	 */
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		return local.computeIfAbsent(region + "/" + type, r -> new LocalMemoryCache());
	}

	public TempFileCache getTempFileCache() {
		return tempFiles;
	}

	/** Host side: empties every cache. */
	public void clearAll() {
		distributed.values().forEach(DistributeSessionlessCache::clear);
		local.values().forEach(LocalMemoryCache::clear);
		tempFiles.clear();
	}
}
