/*
 * Builds and shows the current user's marked (favorite) menus on a portal page, in one of two
 * modes picked by isNewPortal(). In new mode the marks go to the appnavigationmenuap control as
 * one flat list. In old mode they go grouped by app to the common-function client control, and the
 * add panel or the mark list is shown. refreshMenuPanel loads the user's portal_usermarkedmenu
 * rows and filters them by blacklist, available apps, permission and runtime state. It orders the
 * menus, caches the app-number-to-menu-ids map in the page cache and deletes stale marks. It runs
 * after new data (new mode only), after the set-marks modal closes, on the afterShowSlideBill
 * event and after a confirmed or requested delete.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CommonFunctionControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.CommonFunctionItemClickEvent;
import kd.bos.form.control.events.CommonFunctionItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.events.AppNavigationMenuListener;

/**
 * 常用功能菜单公共处理类
 */
public abstract class MyMarksAbstract extends AbstractFormPlugin implements CommonFunctionItemClickListener, AppNavigationMenuListener {

    /**
     * icon 下拉
     */
    public static final String VECTOR_ICON_XIALA = "kdfont kdfont-xiala";

    /**
     * 设置常用功能入口 文字方式
     */
    public static final String LABEL_SETPOPULAR = "label_setpopular";
    /**
     * 设置入口按钮 默认的
     */
    public static final String BUTTON_ADD = "button_add";
    /**
     * 设置入口按钮 默认的所在面板
     */
    public static final String PANEL_ADDBUTTON = "panel_addbutton";
    /**
     * 已标记标签展示面板
     */
    public static final String PANEL_MENULIST = "panel_menulist";
    /**
     * 常用功能Key
     */
    public static final String KEY_COMMONFUNC = "commonfuncap";
    /**
     * 已标记菜单appId->menuList
     */
    public static final String PGCACHE_MARKEDAPPMENU = "pagecache_markeAppMenu";
    /**
     * 已标记菜单appId->menuList
     */
    public static final String PGCACHE_MARKEDAPPMENU_FINAL = "pagecache_markeAppMenu_final";
    /**
     * 回调标识
     */
    public static final String CLOSECALLBACK_SETCOMMON = "closecallback_setcommon";

    /**
     * 多语Key
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Key under which each group map holds its app info map (id, caption, appSeq, cloudSeq); the
     * group sort in refreshMenuPanel reads the sort fields through this key.
     */
    public static final String GROUP = "group";
    /**
     * 删除确认框ID
     */
    public static final String DELETE_COMFIRM = "delete_comfirm";

    public static final Log logger = LogFactory.getLog(MyMarksAbstract.class);

    /**
     * 判断是否是新首页，新首页走新流程
     * @return 是否是新首页
     */
    public abstract boolean isNewPortal();
    /**
     * 获取设置标记窗体,如果是新首页则是新的formid，如果是旧首页则是旧的formid
     * @return 设置标记窗体的formid
     */
    public abstract String getSetMarksFormId();

    /**
     * Must return an array of arrays of JSON objects: objects without an "iscloud" key are apps
     * with "id" and "cloudid", the others are clouds with "id" and a numeric "seq" string;
     * doAppAndCloud casts to these types and removes single-entry inner arrays from the returned
     * array.
     */
    public abstract JSONArray getHasPerApps();

    /**
     * Hook run in afterCreateNewData before the new-mode refresh; the default does nothing.
     */
    public void afterCreateNewDataDo() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // New mode listens to the navigation menu control; old mode instead listens for clicks on
        // the text entry and the add button, which open the set-marks form.
        if (isNewPortal()) {
            AppNavigationMenu appnavigationmenuap = this.getControl("appnavigationmenuap");
            appnavigationmenuap.addAppNavigationMenuListener(this);
        } else {
            addClickListeners(new String[]{LABEL_SETPOPULAR, BUTTON_ADD});
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        afterCreateNewDataDo();
        // Only new mode refreshes here; old mode fills its panel when the afterShowSlideBill event
        // arrives or the set-marks modal closes.
        if (isNewPortal()) {
            refreshMenuPanel();
        }
    }

    /**
     * 刷新常用功能
     */
    private void refreshMenuPanel() {
        JSONArray allApps = this.getHasPerApps();
        Map<String, String> cloudSeqMap = new HashMap<>(16);
        Map<String, String> appMaps = new HashMap<>(16);
        // Fills cloudSeqMap as cloud id to seq string and appMaps as app id to cloud id; the keys
        // of appMaps are the app ids the user may see.
        doAppAndCloud(cloudSeqMap, appMaps, allApps);
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        // A null or empty result leaves both lists null, which the checks below treat as "nothing
        // blacklisted".
        Map<String, List<String>> appAndMenuBlackList = service.getBlackMenuAndApp(appMaps);
        List<String> blackAppList = null;
        List<String> blackMenuList = null;
        if(appAndMenuBlackList != null && appAndMenuBlackList.size() > 0){
            blackAppList = appAndMenuBlackList.get("blackAppIds");
            blackMenuList = appAndMenuBlackList.get("blackMenus");
        }
        Long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", QCP.equals, userId);
        // Rows come oldest first, so appMenuMap keeps apps in the order they were first marked;
        // the displayed groups are re-sorted later, but the cached map keeps this order.
        DynamicObject[] userMarkedMenus = BusinessDataServiceHelper.load("portal_usermarkedmenu", "bizapp, menu", new QFilter[]{userFilter}, "createtime asc");
        // A live view of appMenuMap's app ids; it is matched against AppInfo.getId(), while the
        // marked rows store the app number in "bizapp".
        Set<String> userBizApps = appMaps.keySet();
        if (userMarkedMenus != null && userMarkedMenus.length > 0) {
            // 按黑名单和用户可用应用过滤App与菜单
            Map<String, List<String>> appMenuMap = new LinkedHashMap<>();
            Set<String> appIds = new HashSet<>();
            for (DynamicObject userMarkedMenuInfo : userMarkedMenus) {
                String appNum = userMarkedMenuInfo.getString("bizapp");
                // Blank or blacklisted app numbers are dropped before any metadata lookup.
                if (StringUtils.isEmpty(appNum) || (blackAppList != null && blackAppList.contains(appNum))) {
                    continue;
                }
                AppInfo appInfo = null;
                try {
                    // A lookup that throws is logged and handled like an unknown app, so one
                    // broken app does not stop the rest.
                    appInfo = AppMetadataCache.getAppInfo(appNum);
                } catch (Exception e) {
                    logger.error("编码为 " + appNum + " 的应用查询失败", e);
                }
                if (appInfo == null || !userBizApps.contains(appInfo.getId())) {
                    continue;
                }
                String menuId = userMarkedMenuInfo.getString("menu");
                if(StringUtils.isEmpty(menuId) || (blackMenuList != null && blackMenuList.contains(menuId))){
                    continue;
                }

                // Menu ids are grouped per app number in row order; a menu marked twice appears
                // twice in its list.
                appMenuMap.computeIfAbsent(appNum, k -> new ArrayList<>()).add(menuId);
                appIds.add(appInfo.getId());
            }
            // 用户过滤菜单
            Map<String, Set<String>> userNoPermMenus = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);
            List<Map<String, Object>> data = new ArrayList<>(appMenuMap.size());

            Map<String, Object> groupMap = null;
            Map<String, String> appMap = null;
            List<Map<String, String>> menuList = null;
            Map<String, String> menuMap = null;
            Iterator<Entry<String, List<String>>> it = appMenuMap.entrySet().iterator();
            // Collects menu ids whose marks are deleted for this user after the panel is filled.
            List<String> errorMenuIdList = new ArrayList<>(0);

            while (it.hasNext()) {
                Entry<String, List<String>> entry = it.next();
                String appNum = entry.getKey();
                AppInfo appInfo = null;
                try {
                    appInfo = AppMetadataCache.getAppInfo(appNum);
                } catch (Exception e) {
                    logger.error("编码为 " + appNum + " 的应用查询失败", e);
                }
                if (appInfo == null || !userBizApps.contains(appInfo.getId())) {
                    continue;
                }
                // Marks of an app that is not at real runtime are all queued for deletion, and the
                // entry is taken out of appMenuMap so it is not cached; the other skips below
                // leave their entry in the map.
                if (!appInfo.isRealRuntime()) {

                    List<String> menuIdList = appMenuMap.get(entry.getKey());
                    errorMenuIdList.addAll(menuIdList);

                    it.remove();
                    continue;
                }
                // An app with no name is skipped without deleting its marks.
                String appName = appInfo.getName() == null ? null : appInfo.getName().toString();
                if (StringUtils.isEmpty(appName)) {
                    continue;
                }
                Short seq = appInfo.getSeq();
                if (seq == null) {
                    seq = 0;
                }

                // Sequences are kept as strings for the client and parsed back with
                // Integer.valueOf in the sort, so cloud seq values must be numeric; e.g. an app
                // with seq null and a cloud missing from cloudSeqMap gets appSeq "0" and cloudSeq
                // "0".
                String appSeq = seq.intValue() + "";
                String cloudSeq = cloudSeqMap.get(appInfo.getCloudId());
                if (StringUtils.isEmpty(cloudSeq)) {
                    cloudSeq = "0";
                }

                appMap = new HashMap<>();
                appMap.put("id", appNum);
                appMap.put("caption", appName);
                appMap.put("appSeq", appSeq);
                appMap.put("cloudSeq", cloudSeq);

                List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(appNum);
                // With no menu metadata the app is skipped and its marks are neither shown nor
                // deleted.
                if (menusInfos == null || menusInfos.isEmpty()) {
                    continue;
                }
                List<String> appMenuIdlist = menusInfos.stream().map(AppMenuInfo::getId).collect(Collectors.toList());
                List<String> menuIdList = appMenuMap.get(entry.getKey());
                Collection<String> noPermMenus = userNoPermMenus.get(appInfo.getId());
                if (!CollectionUtils.isEmpty(noPermMenus)) {
                    // This edits the list held in appMenuMap, so menus without permission are also
                    // left out of the cached map; they are not queued for deletion.
                    menuIdList.removeAll(noPermMenus);
                }

                // Marked menus that no longer exist in the app's menu list are queued for
                // deletion; e.g. marks [m1, m9] against app menus [m1, m2] queue m9.
                List<String> errorMenuIdList0 = menuIdList.stream().filter(menuId -> !appMenuIdlist.contains(menuId)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(errorMenuIdList0)) {
                    errorMenuIdList.addAll(errorMenuIdList0);
                }
                // Maps each parent id to its child menus, used to walk the app's menu tree.
                Map<String, List<AppMenuInfo>> parentIdMap = menusInfos.stream().collect(Collectors.groupingBy(AppMenuInfo::getParentId));
                // A root is any menu whose parent id is not itself a menu of this app; e.g. A with
                // parent "x" (not a menu id) is a root and B with parent A is not. Roots keep
                // their metadata order; only children get sorted.
                List<AppMenuInfo> rootMenuList = menusInfos.stream().filter(menuInfo -> parentIdMap.keySet().stream().filter(parentMenuId -> !appMenuIdlist.contains(parentMenuId)).collect(Collectors.toList()).contains(menuInfo.getParentId())).collect(Collectors.toList());
                List<AppMenuInfo> sortMenusInfos = new ArrayList<>(menusInfos.size());
                // Fills sortMenusInfos in depth-first order: each menu is followed by its
                // children, ordered by seq.
                appMenuSort(rootMenuList, parentIdMap, sortMenusInfos);

                menuList = new ArrayList<>(menuIdList.size());
                // Walking the sorted tree, not the marks, makes items follow menu-tree order
                // instead of marking time.
                for (AppMenuInfo menuInfo : sortMenusInfos) {
                    if (!menuIdList.contains(menuInfo.getId())) {
                        continue;
                    }
                    String menuName = menuInfo.getName() == null ? null : menuInfo.getName().toString();
                    if (StringUtils.isEmpty(menuName)) {
                        continue;
                    }

                    menuMap = new HashMap<>();
                    menuMap.put("id", menuInfo.getId());
                    // Old mode needs "caption" for its control; both modes get "name".
                    if (!isNewPortal()) {
                        menuMap.put("caption", menuName);
                    }
                    menuMap.put("appId", appInfo.getId());
                    menuMap.put("cloudId", appInfo.getCloudId());
                    menuMap.put("name", menuName);
                    menuList.add(menuMap);
                }
                // An app left with no showable menus gets no group.
                if (menuList.isEmpty()) {
                    continue;
                }

                groupMap = new HashMap<>();
                groupMap.put(GROUP, appMap);
                groupMap.put("items", menuList);
                data.add(groupMap);
            }
            // Groups sort by cloud seq, then app seq, both compared as numbers; e.g. (cloud 1, app
            // 5) and (cloud 0, app 9) give the second first, and "10" sorts after "9".
            data.sort(Comparator.comparing((Map<String, Object> map) -> Integer.valueOf(((Map<String, String>) map.get(GROUP)).get("cloudSeq"))).thenComparing(map -> Integer.valueOf(((Map<String, String>) map.get(GROUP)).get("appSeq"))));
            //根据新首页，走新流程
            if (isNewPortal()) {
                // The final map is what deleteMark checks before deleting; with no marks left the
                // key is cleared.
                if (!appMenuMap.isEmpty()) {
                    this.getPageCache().put(PGCACHE_MARKEDAPPMENU_FINAL, SerializationUtils.toJsonString(appMenuMap));
                } else {
                    this.getPageCache().remove(PGCACHE_MARKEDAPPMENU_FINAL);
                }
                // The navigation menu takes one flat list: each group's items are appended in
                // group order and the group info is dropped.
                Iterator<Map<String, Object>> iterator = data.iterator();
                List<Map<String, Object>> result = new ArrayList<>();
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    List<Map<String, Object>> items = (List) map.get("items");
                    result.addAll(items);
                }
                AppNavigationMenu appnavigationmenuap = this.getControl("appnavigationmenuap");
                appnavigationmenuap.setFavoriteData(result);
            } else {
                // When marks exist the add panel is hidden and the list shown; the cached map is
                // what click passes to the set-marks form as its custom params.
                if (!appMenuMap.isEmpty()) {
                    this.getView().setVisible(false, new String[]{PANEL_ADDBUTTON});
                    this.getView().setVisible(true, new String[]{LABEL_SETPOPULAR, KEY_COMMONFUNC});
                    this.getPageCache().put(PGCACHE_MARKEDAPPMENU, SerializationUtils.toJsonString(appMenuMap));
                } else {
                    this.getView().setVisible(true, new String[]{PANEL_ADDBUTTON});
                    this.getView().setVisible(false, new String[]{LABEL_SETPOPULAR, KEY_COMMONFUNC});
                    this.getPageCache().remove(PGCACHE_MARKEDAPPMENU);
                }
                // The cast gives access to invokeControlMethod, which hands the grouped data to
                // the client control's loadCommonFunctionData.
                ClientViewProxy proxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(KEY_COMMONFUNC, "loadCommonFunctionData", new Object[]{data});
            }
            // Deletion runs after display and filters only by user and menu id, so a listed menu
            // id's marks are removed under every app for this user.
            if (!errorMenuIdList.isEmpty()) {
                logger.info(String.format("entityName:%s,删除用户ID:%s,菜单ID:%s的数据", "portal_usermarkedmenu", userId, String.join(",", errorMenuIdList)));
                DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[]{new QFilter("user", QCP.equals, userId), new QFilter("menu", QCP.in, errorMenuIdList)});
            }
        } else {
            //根据新首页，走新流程
            if (isNewPortal()) {
                // With no marked rows, new mode clears the final cache and shows an empty favorite
                // list.
                sendNoAppAction();
            } else {
                // With no marked rows, old mode shows only the add panel and drops the cached map.
                this.getView().setVisible(true, new String[]{PANEL_ADDBUTTON});
                this.getView().setVisible(false, new String[]{LABEL_SETPOPULAR, KEY_COMMONFUNC});
                this.getPageCache().remove(PGCACHE_MARKEDAPPMENU);
            }
        }

    }

    /**
     * Each inner array holds clouds and apps; both maps are filled from every entry before a
     * single-entry inner array is removed from allApps itself through the iterator.
     */
    private void doAppAndCloud(Map<String, String> cloudSeqMap, Map<String, String> appMaps, JSONArray allApps) {
        Iterator iterAllApp = allApps.iterator();
        while (iterAllApp.hasNext()) {
            JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
            Iterator iterCloudAndApp = cloudAndApp.iterator();
            while (iterCloudAndApp.hasNext()) {
                JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
                if (cloudOrApp.get("iscloud") == null) {
                    String appId = cloudOrApp.getString("id");
                    String cloudid = cloudOrApp.getString("cloudid");
                    appMaps.put(appId, cloudid);
                } else {
                    cloudSeqMap.put(cloudOrApp.getString("id"), cloudOrApp.getString("seq"));
                }

            }
            if (cloudAndApp.size() == 1) {
                iterAllApp.remove();
            }
        }

    }

    /**
     * Clears the cached final map and shows an empty favorite list in the navigation menu.
     */
    public void sendNoAppAction() {
        this.getPageCache().remove(PGCACHE_MARKEDAPPMENU_FINAL);
        AppNavigationMenu appnavigationmenuap = this.getControl("appnavigationmenuap");
        appnavigationmenuap.setFavoriteData(new ArrayList<>());
    }

    /**
     * Appends each menu, then its children, recursively; children are sorted by seq in place in
     * the lists held by parentIdMap. E.g. root A with children C (seq 2) and B (seq 1) gives A, B,
     * C.
     */
    private void appMenuSort(List<AppMenuInfo> menus, Map<String, List<AppMenuInfo>> parentIdMap, List<AppMenuInfo> sortMenuInfos) {
        menus.forEach(menu -> {
            sortMenuInfos.add(menu);
            List<AppMenuInfo> childMenus = parentIdMap.get(menu.getId());
            if(CollectionUtils.isEmpty(childMenus)){
                return;
            }
            childMenus.sort(Comparator.comparing(AppMenuInfo::getSeq));
            appMenuSort(childMenus,parentIdMap,sortMenuInfos);
        });
    }

    /**
     * Opens the set-marks form as a modal whose close triggers a refresh; it only reads the
     * old-mode cache key, matching the click listeners that only old mode registers.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (BUTTON_ADD.equals(key) || LABEL_SETPOPULAR.equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(this.getSetMarksFormId());
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            param.setOpenStyle(openStyle);
            param.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SETCOMMON));
            String jsonStr = this.getPageCache().get(PGCACHE_MARKEDAPPMENU);
            if (StringUtils.isNotEmpty(jsonStr)) {
                Map<String, Object> appMenuMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
                param.setCustomParams(appMenuMap);
            }

            this.getView().showForm(param);
        }
    }

    /**
     * Any close of the set-marks form triggers a refresh, whatever it returns.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //设置标记回调
        if (CLOSECALLBACK_SETCOMMON.equals(actionId)) {
            refreshMenuPanel();
        }
    }

    /**
     * afterShowSlideBill refreshes in both modes; sideslippingFlex resets the main view's list
     * icon to the drop-down font and pushes that change to the main view.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        if ("afterShowSlideBill".equals(e.getKey())) {
            refreshMenuPanel();
        }
        //旧首页才处理侧滑面板图标
        if (!isNewPortal()) {
            if ("sideslippingFlex".equals(e.getKey())) {
                Vector vector = (Vector) this.getView().getMainView().getControl("menulisticon");
                vector.setFontClass(VECTOR_ICON_XIALA);
                this.getView().sendFormAction(this.getView().getMainView());
            }
        }
    }

    /**
     * Supplies a CommonFunctionControl for the common-function key with this plugin as item
     * listener, so its clicks reach itemClick.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals(KEY_COMMONFUNC)) {
            CommonFunctionControl ctrl = new CommonFunctionControl();
            ctrl.setKey(key);
            ctrl.setView(this.getView());
            ctrl.addItemClickListener(this);
            e.setControl(ctrl);
        }
    }

    /**
     * groupId carries the app number set as the group "id" and itemId the menu id; the number is
     * turned into an app id for gotoMenu, and old mode then closes the marked-menu slide form.
     */
    @Override
    public void itemClick(CommonFunctionItemClickEvent evt) {
        Map<String, Object> params = evt.getParams();
        String appNum = params.get("groupId") == null ? null : params.get("groupId").toString();
        String menuId = params.get("itemId") == null ? null : params.get("itemId").toString();
        if (StringUtils.isNotEmpty(appNum) && StringUtils.isNotEmpty(menuId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            if (appInfo == null) {
                return;
            }
            String appId = appInfo.getId();
            if (StringUtils.isEmpty(appId)) {
                return;
            }
            this.gotoMenu(menuId, appId);
            if (!isNewPortal()) {
                closeSlide("portal_usermarkedmenulist");
            }
        }
    }

    /**
     * Turns the app id back into its number to read app and menu metadata. A missing app or menu
     * shows a tip. A blank home number, empty form id or unloadable form config asks whether to
     * delete the mark, passing the menu id as the confirm's custom value. Otherwise the menu opens
     * in the main view.
     */
    public void gotoMenu(String menuId, String appId) {
        String bizAppId = AppMetadataCache.getAppNumberById(appId);
        AppInfo app = AppMetadataCache.getAppInfo(bizAppId);
        if (app == null) {
            this.getView().getMainView().showTipNotification(ResManager.loadKDString("没有对应的应用", "PortalMenuListPlugin_2", "bos-portal-plugin"));
            return;
        }

        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(bizAppId, menuId);
        if (menu == null) {
            this.getView().getMainView().showTipNotification(ResManager.loadKDString("没有对应的菜单", "PortalMenuListPlugin_3", "bos-portal-plugin"));
            return;
        }
        String appHomeNum = app.getHomeNum();
        String menuFormId = menu.getFormId();
        if (StringUtils.isBlank(appHomeNum) || (StringUtils.isEmpty(menuFormId))) {
            getView().showConfirm(ResManager.loadKDString("表单已失效，确认是否删除？", "PortalMenuListPlugin_4", "bos-portal-plugin"), null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(DELETE_COMFIRM, this), null, menuId);
            return;
        }

        FormConfig formConfig = null;
        try {
            formConfig = FormMetadataCache.getFormConfig(menuFormId);
        } catch (Exception e) {
            // A failed config load is logged and treated like a missing config, so the delete
            // prompt is shown.
            logger.error(e.getMessage());
        }
        if (formConfig == null) {
            getView().showConfirm(ResManager.loadKDString("表单已失效，确认是否删除？", "PortalMenuListPlugin_4", "bos-portal-plugin"), null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(DELETE_COMFIRM, this), null, menuId);
            return;
        }
        OpenPageUtils.openMenu(this.getView().getMainView(), menuId, appId);
        // Pushes the pending open-menu action to the main view's client.
        getView().sendFormAction(getView().getMainView());
    }

    /**
     * Closes the slide form of the default new-portal apps page.
     */
    public void closeSlide() {
        closeSlide("bos_portal_myapp_new");
    }

    /**
     * Queues a client "showSlideBill" action with show set to false, which hides the slide form
     * named by formId.
     */
    private void closeSlide(String formId) {
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(2);
        map.put("formId", formId);
        map.put("show", false);
        proxy.addAction("showSlideBill", map);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        String menuValue = (String) mbce.getCustomVaule();
        logger.info("menuId=" + menuValue);
        // Only a Yes on the delete prompt removes the mark; the custom value is the menu id passed
        // by gotoMenu, and marks for it are removed under every app for this user before the panel
        // is rebuilt.
        if (callBackId.equals(DELETE_COMFIRM) && mbce.getResult() == MessageBoxResult.Yes) {
            Long userId = RequestContext.get().getCurrUserId();
            QFilter userFilter = new QFilter("user", QCP.equals, userId);
            QFilter menuFilter = new QFilter("menu", QCP.equals, menuValue);
            DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[]{userFilter, menuFilter});
            refreshMenuPanel();
        }
    }

    /**
     * Needs both "id" (menu id) and "appId"; it deletes only when the new-mode final map is
     * cached, so with no cached marks it returns silently.
     */
    public void deleteMark(Map<String, Object> arg) {
        String menuIdPara = arg.get("id") == null ? "" : arg.get("id").toString();
        String appId = arg.get("appId") == null ? "" : arg.get("appId").toString();
        if (StringUtils.isEmpty(menuIdPara) || StringUtils.isEmpty(appId)) {
            getView().getMainView().showTipNotification(ResManager.loadKDString("请求参数为空。", "PortalMenuListPlugin_2", "bos-portal-plugin"));
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();
        String jsonStr = this.getPageCache().get(PGCACHE_MARKEDAPPMENU_FINAL);
        Map<String, List<String>> appMenuMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        if (appMenuMap == null) {
            return;
        }
        // Delete and refresh share one required transaction; an exception is logged and the
        // transaction marked for rollback rather than rethrown.
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[]{new QFilter("user", QCP.equals, userId), new QFilter("menu", QCP.equals, menuIdPara)});
                this.refreshMenuPanel();
            } catch (Exception e) {
                logger.error("设置常用功能菜单异常", e);
                h.markRollback();
            }
        }
    }

    /**
     * Removes one menu id from the list stored under appId, drops the key once that list is empty
     * and writes the map back as the final cache; a missing or empty list leaves cache and map
     * unchanged.
     */
    private void deletePagechMenuId(String menuId, String appId, Map<String, List<String>> appMenuMap) {
        List<String> menuList = appMenuMap.get(appId);
        if (CollectionUtils.isEmpty(menuList)) {
            return;
        }
        menuList.remove(menuId);
        if (CollectionUtils.isEmpty(menuList)) {
            appMenuMap.remove(appId);
        } else {
            appMenuMap.put(appId, menuList);
        }
        this.getPageCache().put(PGCACHE_MARKEDAPPMENU_FINAL, SerializationUtils.toJsonString(appMenuMap));
    }

}
