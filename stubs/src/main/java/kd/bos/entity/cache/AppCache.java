// Stand-in app cache: one shared cache per app (a distributed cache region "appcache/<app>").
package kd.bos.entity.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class AppCache {
	public static DistributeSessionlessCache get(String appName) {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("appcache/" + appName);
	}
}
