/*
 * Static front for one distributed cache region named APP_FEATURES. Tenants are kept apart because
 * every accessor appends "_" and the current account id to the type it is given, and reading the
 * account id throws KDBizException when there is none. getType4AllAppFeatures and
 * getType4UserAppFeatures already append the account id, so for account x a type taken from them
 * and passed to an accessor becomes ALL_APP_FEATURES_x_x; callers must keep building types the
 * same way to reach the same entries.
 */
package kd.bos.sysint.cache;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;

@SuppressWarnings("unchecked")
public class PortalAppFeaturesCacheMrg {
    private PortalAppFeaturesCacheMrg() {
    }

    private static final String APP_FEATURES = "APP_FEATURES";

    /**
     * The single region every method shares; types inside it separate tenants and kinds of data.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(APP_FEATURES, new DistributeCacheHAPolicy(true, true));

    /**
     * 所有新特性id存放key
     */
    private static final String ALL_APP_FEATURES = "ALL_APP_FEATURES";

    /**
     * 用户新特性提醒标识key
     */
    private static final String USER_APP_FEATURES = "USER_APP_FEATURES";

    /**
     * 缓存数据默认值
     */
    public static final String DATA_LOADED = "DATA_LOADED";


    /**
     * Every accessor calls this, so each call needs a current tenant; a null or empty id throws.
     */
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前租户为空.", "PortalAppFeaturesCacheMrg_0", "bos-portal-plugin",
                    new Object[0]));
        }
        return acctId;

    }

    public static String getType4AllAppFeatures() {
        return ALL_APP_FEATURES + "_" + getAcctId();
    }

    public static String getType4UserAppFeatures() {
        return USER_APP_FEATURES + "_" + getAcctId();

    }

    public static void clearAllCache() {
    }

    public static void clearCache(final String type) {
        String newType = type + "_" + getAcctId();
        cache.removeType(newType);
    }

    public static void clearCache(final String type, final String key) {
        String newType = type + "_" + getAcctId();
        cache.remove(newType, key);
    }

    /**
     * Fetches all entries of the type and removes the keys that start with keyPrefix; an empty
     * type removes nothing. With user keys, prefix "42" also matches those of user 420.
     */
    public static void clearCacheWithPrefix(final String type, final String keyPrefix) {
        String newType = type + "_" + getAcctId();
        Map<String, String> kvs = cache.getAll(newType);
        if (kvs == null || kvs.size() <= 0) {
            return;
        }

        List<String> keys = kvs.keySet().stream().filter(key -> key.startsWith(keyPrefix)).collect(Collectors.toList());
        if (keys.size() > 0) {
            cache.remove(newType, keys.toArray(new String[0]));
        }
    }

    /**
     * Values are cast to String, so the region must hold only strings.
     */
    public static String getCache(final String type, final String key) {
        String newType = type + "_" + getAcctId();
        return (String) cache.get(newType, key);
    }

    public static void putCache(final String type, final String key, String value) {
        String newType = type + "_" + getAcctId();
        cache.put(newType, key, value);
    }

    public static void putCache(final String type, final Map<String, String> values) {
        String newType = type + "_" + getAcctId();
        cache.put(newType, values);
    }

    public static Map<String, String> getCache(final String type) {
        String newType = type + "_" + getAcctId();
        return (Map<String, String>) cache.getAll(newType);
    }

    public static void loaded(final String type, final String key) {
        String newType = type + "_" + getAcctId();
        cache.put(newType, key, DATA_LOADED);
    }

    /**
     * True only for a non-empty value other than DATA_LOADED, so "x" gives true and the marker
     * gives false.
     */
    public static boolean isData(final String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        return !(value.equals(DATA_LOADED));
    }

    /**
     * True for any non-empty value, including the DATA_LOADED marker.
     */
    public static boolean isLoaded(final String value) {
        return value == null || value.length() == 0 ? false : true;
    }

}
