/*
 * Keeps a per-user most-recently-used list of app ids, stored as one semicolon-joined string in
 * the currentapp field of the user's bos_portal_current_app record. getMyCurrentAppCache splits
 * that string back into a list. putMyCurrentAppCache moves or inserts an app at the front, trims
 * the list to seven entries and saves it. Both read through loadCurrentApp, which loads only the
 * currentapp field for the current user.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MyCurrentAppUtil {

    private static final Log logger = LogFactory.getLog(MyCurrentAppUtil.class);

    /**
     * Returns null, not an empty list, when the user has no record or the stored string is empty.
     */
    public static List<String> getMyCurrentAppCache() {
        DynamicObject dynamicObject = loadCurrentApp(RequestContext.get().getCurrUserId());
        if(dynamicObject == null) return null;
        String currentApp = dynamicObject.getString("currentapp");
        if (StringUtils.isEmpty(currentApp)){
            return null;
        }
        List<String> currentAppList = Stream.of(currentApp.split(";")).collect(Collectors.toList());

        return currentAppList;
    }

    // 存常用应用缓存
    public static void putMyCurrentAppCache(String appId) {

        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject currentAppObj = loadCurrentApp(userId);

        List<String> myCurrentAppList = new ArrayList<>();
        // On first use a new record bound to the user is created; it is only persisted by the save
        // at the end.
        if (currentAppObj == null) {
            currentAppObj = BusinessDataServiceHelper.newDynamicObject("bos_portal_current_app");
            currentAppObj.set("user",userId);
        }
        // 追加
        String currentAppStr = currentAppObj.getString("currentapp");

        if (StringUtils.isNotEmpty(currentAppStr)) {
            // 判断是否为第一个，是第一个直接返回
            String[] currentAppArr = currentAppStr.split(";");
            // If the app is already the most recent one, the method returns without saving
            // anything.
            if (currentAppArr.length > 0 && currentAppArr[0].equals(appId)) {
                return;
            }
            // 之前常用应用缓存
            myCurrentAppList = Stream.of(currentAppArr).collect(Collectors.toList());
            // 如果存在当前应用，去重
            myCurrentAppList.remove(appId);
            // 加入当前应用第一位
            myCurrentAppList.add(0, appId);
        } else {
            myCurrentAppList.add(0, appId);
        }
        // 最多保留7个缓存
        List<String> appList = new ArrayList<>();
        // Keeps the first seven entries after the move, so older ones fall off; for example, list
        // a..g with h opened becomes h,a,b,c,d,e,f.
        for (int i = 0; i < myCurrentAppList.size(); i++) {
            if (i < 7) {
                appList.add(myCurrentAppList.get(i));
            }
        }
        // 最后要放入缓存的应用
        String finalCurrentAppStr = StringUtils.join(appList, ";");
        currentAppObj.set("currentapp", finalCurrentAppStr);
        // 进行入库处理
        DynamicObject[] dataEntities = { currentAppObj };
        try {
            // Save failures are logged at info level and swallowed, so callers never see them and
            // the stored order stays unchanged.
            SaveServiceHelper.save(dataEntities);
        } catch (Exception e) {
            logger.info("putMyCurrentAppCache error", e);
        }
    }

    /**
     * Loads only the currentapp property; both callers treat a null result as "no record for this
     * user".
     */
    private static DynamicObject loadCurrentApp(long userID) {
        // 组织过滤条件
        QFilter userFilter = new QFilter("user", "=", userID);
        // 查当前人的关注的应用
        QFilter[] filters = new QFilter[] { userFilter };
        return BusinessDataServiceHelper.loadSingle("bos_portal_current_app", "currentapp", filters);
    }
}
