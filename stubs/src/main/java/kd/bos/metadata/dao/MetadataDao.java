// Stand-in metadata DAO: the cached portal app list (the platform keeps it in a cache; none here until built).
package kd.bos.metadata.dao;

public class MetadataDao {
	public static String getAllPortalAppCache() {
		return kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("portal").get("allportalapp");
	}
}
