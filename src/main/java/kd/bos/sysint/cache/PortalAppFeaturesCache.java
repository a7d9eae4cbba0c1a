/*
 * Keeps per-app new-feature entries and per-user reminder flags as JSON strings in the
 * tenant-scoped distributed cache run by PortalAppFeaturesCacheMrg. App entries sit under the
 * all-features type, keyed by app number, and their updateTime field is read as epoch
 * milliseconds. User entries sit under the user-features type, keyed by user id plus app number,
 * and hold a flag and sometimes an updateTime. getUserAppFeatureFlag compares the two to decide
 * whether to remind a user, updateUserAppFeatureFlag records the time the user has seen, and the
 * batch methods overwrite the entry of every bos_user id read straight from the database.
 */
package kd.bos.sysint.cache;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class PortalAppFeaturesCache {

    private static final Log log = LogFactory.getLog(PortalAppFeaturesCache.class);

    /**
     * Entity whose table and DB route supply the ids in getUserIds.
     */
    private static final String USER_ENTITY_NUMBER = "bos_user";

    private static final String UPDATE_TIME = "updateTime";

    /**
     * Stored as a Boolean by updateUserAppFeatureFlag and as its string form by the batch methods.
     */
    private static final String FLAG = "flag";


    /**
     * Returns null when the app has no entry or when reading or parsing fails, for example when
     * updateTime is missing; failures are only logged.
     */
    public Date getAppFeatureLastUpdateTime(String appNumber) {
        Date appFeatureLastUpdateTime = null;
        Map<String, String> appFeatrue = null;
        try {
            String allAppFeaturesType = PortalAppFeaturesCacheMrg.getType4AllAppFeatures();
            String appFeatrueJson = PortalAppFeaturesCacheMrg.getCache(allAppFeaturesType, appNumber);
            if (StringUtils.isNotEmpty(appFeatrueJson)) {
                appFeatrue = (Map<String, String>) JSON.parse(appFeatrueJson);
                appFeatureLastUpdateTime = new Date(Long.parseLong(appFeatrue.get(UPDATE_TIME)));
            }
        } catch (Exception e) {
            log.info("获取新特性更新时间异常:" + e.getMessage());
        }
        return appFeatureLastUpdateTime;
    }

    /**
     * Exceptions from the cache or from parsing propagate here, unlike in
     * getAppFeatureLastUpdateTime.
     */
    public Map<String, String> getAppFeatrue(String appNumber) {
        Map<String, String> appFeatrue = null;
        String allAppFeaturesType = PortalAppFeaturesCacheMrg.getType4AllAppFeatures();
        String appFeatrueJson = PortalAppFeaturesCacheMrg.getCache(allAppFeaturesType, appNumber);
        appFeatrue = (Map<String, String>) JSON.parse(appFeatrueJson);
        return appFeatrue;
    }

    /**
     * Replaces the app's whole entry; the map must hold a numeric updateTime, or the readers here
     * return null or false.
     */
    public void updateAppFeature(String appNumber, Map<String, String> appFeatrue) {
        String allAppFeaturesType = PortalAppFeaturesCacheMrg.getType4AllAppFeatures();
        PortalAppFeaturesCacheMrg.putCache(allAppFeaturesType, appNumber, JSON.toJSONString(appFeatrue));
    }

    /**
     * Returns false when the app has no entry or when anything throws; otherwise saveAppFeature
     * decides.
     */
    public Boolean getUserAppFeatureFlag(Long userID, String appNumber) {
        Boolean flag = Boolean.FALSE;
        try {
            // The key is the user id followed directly by the app number, so user 42 and app "abc"
            // give "42abc"; every user-entry method here builds it the same way.
            String key = userID + appNumber;
            String userAppFeaturesType = PortalAppFeaturesCacheMrg.getType4UserAppFeatures();
            String appFeatrueJson = PortalAppFeaturesCacheMrg.getCache(userAppFeaturesType, key);
            Map<String, String> appFeatrue = getAppFeatrue(appNumber);
            if (null == appFeatrue) {
                return flag;
            }
            flag = saveAppFeature(flag, appFeatrueJson, appFeatrue);
        } catch (Exception e) {
            log.info("获取用户新特性异常:" + e.getMessage());
        }
        return flag;
    }

    /**
     * True when the user has no entry yet, or when the app's update time is strictly later than
     * the user's stored time. A user entry without updateTime, as written by the batch methods,
     * yields its stored flag.
     */
    private Boolean saveAppFeature(Boolean flag, String appFeatrueJson, Map<String, String> appFeatrue) {
        // Throws when the app entry lacks a numeric updateTime; the caller catches this and
        // returns false.
        Date newTime = new Date(Long.parseLong(appFeatrue.get(UPDATE_TIME)));
        if (StringUtils.isNotEmpty(appFeatrueJson)) {
            Map<String, Object> userAppFeatrue = (Map<String, Object>) JSON.parse(appFeatrueJson);
            // String.valueOf turns a missing field into the text "null", which is why that text is
            // checked for below.
            String updateTimeStr = String.valueOf(userAppFeatrue.get(UPDATE_TIME));
            if (StringUtils.isNotEmpty(updateTimeStr) && !"null".equals(updateTimeStr)) {
                Date oldTime = new Date(Long.parseLong(updateTimeStr));
                // Equal times keep the incoming false, so a stored time of 1000 against an app
                // time of 1000 gives false and 1001 gives true; the stored flag is ignored here.
                if (newTime.after(oldTime)) {
                    flag = Boolean.TRUE;
                }
            } else {
                // Boolean.valueOf is true only for the text "true", ignoring case, so a missing
                // flag gives false.
                flag = Boolean.valueOf(String.valueOf(userAppFeatrue.get(FLAG)));
            }
        } else {
            flag = Boolean.TRUE;
        }
        return flag;
    }

    /**
     * Once newTime equals the app's current update time, getUserAppFeatureFlag returns false until
     * the app's time moves past it, whatever flag is stored.
     */
    public void updateUserAppFeatureFlag(Long userID, String appNumber, Boolean flag, Date newTime) {
        String key = userID + appNumber;
        String userAppFeaturesType = PortalAppFeaturesCacheMrg.getType4UserAppFeatures();
        Map<String, Object> map = new HashMap<>();
        map.put(FLAG, flag);
        map.put(UPDATE_TIME, newTime.getTime());
        PortalAppFeaturesCacheMrg.putCache(userAppFeaturesType, key, JSON.toJSONString(map));
    }

    /**
     * Writes only the flag with no updateTime, so saveAppFeature later returns that stored flag
     * for these users.
     */
    public void batchUpdateUserAppFeatureFlag(String appNumber, Boolean flag) {
        String userAppFeaturesType = PortalAppFeaturesCacheMrg.getType4UserAppFeatures();
        List<Long> userIds = getUserIds();
        Map<String, String> allUserAppFeatureMap = new HashMap<>(userIds.size());
        // One map is reused for every user and only ever holds the flag key, so every value
        // written is the same JSON.
        Map<String, String> userAppFeatrue = new HashMap<>(userIds.size());
        for (Long userID : userIds) {
            String key = userID + appNumber;
            userAppFeatrue.put(FLAG,String.valueOf(flag));
            allUserAppFeatureMap.put(key, JSON.toJSONString(userAppFeatrue));
        }
        PortalAppFeaturesCacheMrg.putCache(userAppFeaturesType, allUserAppFeatureMap);
    }
    /**
     * Same as the other overload with the flag fixed to true.
     */
    public void batchUpdateUserAppFeatureFlag(String appNumber) {
        String userAppFeaturesType = PortalAppFeaturesCacheMrg.getType4UserAppFeatures();
        List<Long> userIds = getUserIds();
        Map<String, String> allUserAppFeatureMap = new HashMap<>(userIds.size());
        Map<String, String> userAppFeatrue = new HashMap<>(userIds.size());
        for (Long userID : userIds) {
            String key = userID + appNumber;
            userAppFeatrue.put(FLAG,String.valueOf(Boolean.TRUE));
            allUserAppFeatureMap.put(key, JSON.toJSONString(userAppFeatrue));
        }
        PortalAppFeaturesCacheMrg.putCache(userAppFeaturesType, allUserAppFeatureMap);
    }

    /**
     * Reads every fid from the table behind bos_user on that entity's DB route; an empty table
     * gives an empty list.
     */
    private List<Long> getUserIds() {
        String dataTableName = ORM.create().getDataEntityType(USER_ENTITY_NUMBER).getAlias();
        String dbRouteKey = ORM.create().getDataEntityType(USER_ENTITY_NUMBER).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String sql = "SELECT fid FROM " + dataTableName;
        List<Long> result = DB.query(dbRoute, sql, null, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> list = new ArrayList<>(10);
                while (rs.next()) {
                    list.add(rs.getLong(1));
                }
                return list;
            }
        });
        return result;
    }

}
