/*
 * Drives a portal form's "my apps" view in one of two modes chosen by isNewPortal: a navigation
 * menu control in the new portal, or a custom list fed by client actions in the old one. The app
 * layout is a JSON array of groups, and each group is an array whose element 0 is a cloud entry
 * carrying an iscloud key, followed by that cloud's app entries; most methods here read, reorder,
 * extend or prune this shape. Edits end in setSaveApps, which diffs the edited layout against the
 * runtime layout and stores the diff as a per-user or tenant-wide setting, then refreshes the
 * view. In the new portal the page cache holds the current layout under PAGECACHE_MYAPP and the
 * permitted apps under PAGECACHE_MYHASPERAPP; getMyApps fills both on first use, and later readers
 * depend on that. Opening an app goes through gotoApp, which checks metadata and required
 * parameters before opening a tab, window or URL.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BizCustomList;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.model.AppOperationType;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.model.GoAppEnum;
import kd.bos.portal.model.PersonalSchemaInfo;
import kd.bos.portal.util.CloudLadderSkipUtils;
import kd.bos.portal.util.FeedbackUtil;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PersonalSchemaTemplateUtil;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.events.AppNavigationMenuEvent;
import kd.svc.control.events.AppNavigationMenuListener;

/**
 * Subclasses decide the mode through isNewPortal; every branch below calls it again rather than
 * storing its result, so it must return the same value for the life of the form or listeners,
 * caches and refreshes would target different controls.
 */
public abstract class MyAppAbstract extends AbstractFormPlugin  implements AppNavigationMenuListener {
    public final static String GROUP = "group";
    /**
     * Callback id for the confirm dialog whose Yes result deletes one row of portal_usermarkedmenu
     * for the current user in confirmCallBack.
     */
    public final static String DELETE_COMFIRM = "delete_comfirm";
    /**
     * Page-cache key under which saveApps keeps the submitted layout text until the schema-save
     * confirm branch reads it, and that branch removes it whatever the answer.
     */
    public final static String SAVEAPPS = "saveapps";
    public final static String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public final static String APPNAME = "appname";
    public final static String DESCRIPTION = "description";
    /**
     * Compared with MessageBoxClosedEvent.getResultValue, so it must match the result string
     * exactly, including case.
     */
    public final static String CANCEL = "Cancel";
    /**
     * These two callback ids share one handler in confirmCallBack; on Yes, the default one writes
     * the diff as the tenant setting and the personal one writes it as the user's own setting.
     */
    public final static String SAVEDEFAULTSCHEMACALLBACK = "savedefaultschemacallback";
    public final static String SAVEPERSONALSCHEMACALLBACK = "savepersonalschemacallback";

    /**
     * Passed into every PortalUsableFuncUtil created here, so their messages go to this class's
     * log.
     */
    private Log logger = LogFactory.getLog(MyAppAbstract.class);
    /**
     * User-setting key holding the current user's layout diff; cleared on reset and when a default
     * schema is saved, and checked by isAdminUser to decide whether a reset is offered.
     */
    private final String USERCONFIGKEY = "appPersonalList";
    /**
     * Stored under user id 0, so it is one value for the whole tenant; only admin saves and the
     * default-schema confirm path write it.
     */
    private final String TENANTCONFIGKEY = "tenantPersonalList";


    /**
     * Compared with an app's cloud id in gotoApp; apps of that cloud are stopped with a confirm
     * dialog when YZJSpecialEditionUtils reports missing parameters.
     */
    private static final String CLOUD_ID_ICC = "0B+E5YAC2OJF";// 应用云-YZJ
    /**
     * Page-cache key for the new portal's current layout JSON; getMyApps fills it on a cache miss
     * and setSaveApps overwrites it after each save, so later reads see the saved order.
     */
    private static final String PAGECACHE_MYAPP = "pagecache_myapp";
    /**
     * 当前用户有权限的应用
     */
    public static final String PAGECACHE_MYHASPERAPP ="pagecache_myhasperapp";

    /**
     * App number that gotoApp routes to cloudLadderSkip instead of a normal open.
     */
    private static final String CLOUD_LADDER = "ladder";// 关于云梯

    /**数据开发平台 */
    private static final String CLOUD_ID_DATA = "18Y35CVM2EDB";
    /**
     * These ids build the AppParam used in gotoApp to read the PARAM_KEY_DMO parameter; when that
     * value is empty the confirm dialog uses callback btn_goto_cts.
     */
    private static final String APP_ID_DMO = "198I/T67QJ+P";
    private static final String APP_INFO_ID_DMO = "dmo";
    private static final String PARAM_KEY_DMO = "dmoserver";
    /**
     * Used together with the menu item id below when confirmCallBack answers btn_goto_cts, opening
     * that fixed menu of that fixed app.
     */
    private static final String BIZ_APP_ID_CTS = "18XR3MJ0W0ET";
    private static final String MENU_ITEM_ID_PARAMETER_CONSOLE = "0866+=N09CUU";



    /**
     * Returns true for the new portal, which uses the appnavigationmenuap control and page-cached
     * layouts, and false for the old one, which uses the bizcustomlistap list and client-supplied
     * layouts.
     */
    public abstract boolean isNewPortal();

    @Override
    public void registerListener(EventObject e) {
        // Only the control of the current mode is looked up, so the other mode's control need not
        // exist on the form.
        if (isNewPortal()) {
            AppNavigationMenu appnavigationmenuap = (AppNavigationMenu)this.getControl("appnavigationmenuap");
            appnavigationmenuap.addAppNavigationMenuListener(this);
        }else {
            BizCustomList appStoreList = (BizCustomList)this.getView().getControl("bizcustomlistap");
            appStoreList.addCustomListListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the new portal loads data here; the old portal's list is filled later when the
        // client sends item clicks such as app_store_list.
        super.afterCreateNewData(e);
        if (isNewPortal()) {
            //云变更刷新
            AppNavigationMenu appnavigationmenuap = (AppNavigationMenu)this.getControl("appnavigationmenuap");
            // Must run before the recent-apps refresh: getMyApps inside it fills
            // PAGECACHE_MYHASPERAPP on first load, and refreshMyCurentUserApp returns early
            // without that entry.
            refreshMyAppPanel(appnavigationmenuap);
            //刷新我最近使用的应用
            refreshMyCurentUserApp(appnavigationmenuap);
        }
    }

    /**
     * 获取多语言
     */
    private String getLocalValue(String name) {
        // A stored name may be a serialized LocaleString; parsing yields the value for the current
        // locale, and if parsing throws, the raw string is returned unchanged. Empty input gives
        // null.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        String localName = name;
        try {
            LocaleString localeString = SerializationUtils.fromJsonString(name, LocaleString.class);
            localName = localeString.getLocaleValue();
        } catch (Exception exception) {
            logger.info("解析异常。");
        }
        return localName;
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        // The control is looked up before the key is checked, so it is fetched for every custom
        // event in the new portal even when the key does not match.
        if (isNewPortal()) {
            //新门户下，收起侧滑层时触发
            AppNavigationMenu appnavigationmenuap = (AppNavigationMenu)this.getControl("appnavigationmenuap");
            if ("afterShowSlideBill".equals(e.getKey())) {
                //刷新“我的应用“中数据
                refreshMyAppPanel(appnavigationmenuap);
                //刷新我最近使用的应用
                refreshMyCurentUserApp(appnavigationmenuap);
            }
        }
    }

    @Override
    public void appItemClick(AppNavigationMenuEvent evt) {
        // Args come from the menu control; an empty map or a blank appId means nothing is opened
        // and nothing is recorded.
        Map<String, Object> arg = evt.getArgs();
        if(arg == null || arg.size() <=0){
            return;
        }
        String appId = arg.get("appId") == null ?null: arg.get("appId").toString();
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(appId)) {
            // Passing null for arg is valid here because gotoApp reads arg only in the old portal;
            // appId is an app id that gotoApp converts to an app number.
            gotoApp(null,GoAppEnum.NewPortalOpen,appId);
            //关闭slidepanel
            closeSlide();
            //将我最近使用的应用-写到缓存中，待刷新生效
            MyCurrentAppUtil.putMyCurrentAppCache(appId);
        }
    }

    @Override
    public void menuClick(AppNavigationMenuEvent evt) {
        // Only the types openApp and addApp act; any other type, or a missing type, is ignored.
        Map<String, Object> arg = evt.getArgs();
        if(arg == null || arg.size() == 0){
            return;
        }
        String type = arg.get("type") == null ?null: arg.get("type").toString();
        String appId = arg.get("appId") == null ?null: arg.get("appId").toString();
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(type)){
            return;
        }
        if("openApp".equals(type)){
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(appId)){
                return;
            }
            //新窗口打开应用
            gotoApp(null,GoAppEnum.NewPortalNewWindowOpen,appId);
        }else if("addApp".equals(type)){
            // The arg map is serialized and parsed back so addApp can read it as a JSONObject, for
            // example to pick up an optional cloudId.
            JSONObject params = JSONObject.parseObject(JSON.toJSONString(arg));
            //添加应用-open弹窗
            addApp(params);
        }
    }




    /**
     * Dispatches old-portal list operations by operation key; the item key, when present, carries
     * a JSON object payload for the operation.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getOperationKey();
        // The item key must be JSON object text, because the parse result is cast to JSONObject.
        JSONObject arg = evt.getItemKey() == null ? null :(JSONObject)JSON.parse(evt.getItemKey());
        switch (key) {
            // 应用管理tab值
            case "app_store_list":
            	appStoreList(AppSchemeType.USERSCHEME);
                break;
            // 默认方案列表
            case "app_factory_list":
            	appStoreList(AppSchemeType.DEFAULTSCHEME);
                break;
            case "isadminuser":
                isAdminUser();
                break;
            case "appright":
                getAppRightPart();
                break;
            case "feedback":
                feedback();
                break;
            case "addapp":
                // addapp, saveapps and the gotoapp cases need the payload and do nothing without
                // it, while editappinfo and editcloudinfo pass it on even when null.
                if(arg != null) {
                    addApp(arg);
                }
                break;
            case "resetapp":
                resetApps();
                break;
            case "saveapps":
                if(arg != null) {
                    saveApps(arg);
                }
                break;
            case "restorefactory":
            	// Restoring only re-renders the chosen scheme and writes a log entry; nothing is
            	// stored until the client submits saveapps.
            	appStoreList(AppSchemeType.FACTORYSCHEME);
                addOperationLog(AppOperationType.RESETFACTORYSCHEME);
                break;
            case "restoredefault":
            	appStoreList(AppSchemeType.DEFAULTSCHEME);
                addOperationLog(AppOperationType.RESETDEFAULTSCHEME);
                break;
            case "gotoapp":
            case "gotocommendapp":
                if(arg != null) {
                    gotoApp(arg,GoAppEnum.OldPortalOpen,null);
                }
                break;
            case "gotoappshop":
                this.getView().showMessage(ResManager.loadKDString("应用商城还在建设中，敬请期待！", "MyAppPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]), "", MessageTypes.ComingSoon);
                break;
            case "editappinfo":
                editAppInfo(arg);
                break;
            case "editcloudinfo":
                editCloudInfo(arg);
                break;

            default:
                break;
        }

    }



    public void closedCallBack(ClosedCallBackEvent evt) {
        // Three action ids are handled, and each branch acts only when the child form returned
        // data.
        String key = evt.getActionId();
        if("addappcallback".equals(key)
                && evt.getReturnData() != null) {
            // The returned rows are the full selection made in the list, not a change set;
            // addAppCloseCallBack works out what was added and what was removed.
            ListSelectedRowCollection rt = (ListSelectedRowCollection) evt.getReturnData();
            Object[] primaryKeyValues = rt.getPrimaryKeyValues();
            List<String> bizAppIds = Arrays.stream(primaryKeyValues).map(Object::toString).collect(Collectors.toList());
            addAppCloseCallBack(bizAppIds);

        }else if("appinfoeditclosecallback".equals(key)
                && evt.getReturnData() != null){
            //应用信息编辑返回
            Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
            // The edit form's result is forwarded to the client so it can update the entry in
            // place; nothing is persisted here.
            if(map != null && map.size() > 0) {
                String bizappid = (String)map.get("bizappid");
                OrmLocaleValue appname = (OrmLocaleValue)map.get(APPNAME);
                OrmLocaleValue description = (OrmLocaleValue)map.get(DESCRIPTION);

                JSONObject dataInfo = new JSONObject();
                dataInfo.put("bizappid",bizappid);
                dataInfo.put(APPNAME,appname);
                dataInfo.put(DESCRIPTION,description);

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("AFTEREDITAPPOPERATION", dataInfo);
            }
        }else if("cloudinfoeditclosecallback".equals(key)
                && evt.getReturnData() != null){
            //应用分组信息编辑返回
            Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
            // Same as the app branch above, but for a cloud group's id and localized name.
            if(map != null && map.size() > 0) {
                String bizcloudid = (String)map.get("bizcloudid");
                OrmLocaleValue bizcloudname = (OrmLocaleValue)map.get("bizcloudname");

                JSONObject dataInfo = new JSONObject();
                dataInfo.put("bizcloudid",bizcloudid);
                dataInfo.put("bizcloudname",bizcloudname);

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("AFTEREDITCLOUDOPERATION", dataInfo);
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String key = evt.getCallBackId();
        String resultKey = evt.getResultValue();
        // The first two branches compare the MessageBoxResult enum, while the later ones compare
        // the result value strings Yes and Cancel.
        if(MessageBoxResult.Yes.equals(evt.getResult())
                && "btn_config_add".equals(evt.getCallBackId())){
            // Opens a fixed menu in a fixed app so the user can add the parameters that gotoApp
            // found missing.
            OpenPageUtils.openMenu(this.getView(),"18XSPIZF1V47","83bfebc8000037ac");
            return;
        }

        if(MessageBoxResult.Yes.equals(evt.getResult())
                && "btn_goto_cts".equals(evt.getCallBackId())){
            OpenPageUtils.openMenu(this.getView(),MENU_ITEM_ID_PARAMETER_CONSOLE,BIZ_APP_ID_CTS);
            return;
        }

        if(key!=null && key.equals("doreset") ){
            if("Yes".equals(resultKey)){
                // Reset clears only the current user's diff; the tenant default is untouched, so
                // the user scheme then shows the default or the runtime layout.
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                UserConfigServiceHelper.clearSetting(userId, USERCONFIGKEY);
                appStoreList(AppSchemeType.USERSCHEME);
                this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功！", "MyAppPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]), 3000);
            }else if(CANCEL.equals(resultKey)) {
            	appStoreList(AppSchemeType.USERSCHEME);
            }

        }else if(key!=null && key.contains("gotoapp") ){
            // The callback id is expected as three '&'-separated parts, read as the app id, the
            // app name and the main page number, so Cancel needs all three.
            String[] appInfo = key.split("&");
            if("Yes".equals(resultKey)){
                // Yes opens the developer portal main form in a new window instead of the app.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("pc_devportal_main");
                fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(fsp);
            }else if(CANCEL.equals(resultKey)) {
                Map<String, Object> map = new HashMap<>();
                map.put("view", this.getView());
                map.put(APPNAME, appInfo[1]);
                map.put("appmainnumber", appInfo[2]);
                OpenPageUtils.openAppTab(appInfo[0],null,map,this.getView());
            }

        }else if(key!=null&&(key.equals(SAVEDEFAULTSCHEMACALLBACK)
        		||key.equals(SAVEPERSONALSCHEMACALLBACK))){
            if("Yes".equals(resultKey)){
            	// Rebuilds the diff the same way setSaveApps does: the cached submitted layout
            	// against the runtime layout from getResultApps with no scheme.
            	String apps = (String)this.getPageCache().get(SAVEAPPS);
            	PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
            	PersonalSchemaInfo savePersonalSchemaInfo =  personalSchemaTemplateUtil.getPersonalSchemaInfo(apps);
            	JSONArray runtimeApps = getResultApps(false,null);
            	PersonalSchemaInfo runtimePersonalSchemaInfo =  personalSchemaTemplateUtil.getPersonalSchemaInfo(runtimeApps.toString());
            	String difXML="";
            	
            	difXML = new PersonalSchemaTemplateUtil().buildDiffXml(savePersonalSchemaInfo,runtimePersonalSchemaInfo, true);

                Long userId = Long.parseLong(RequestContext.get().getUserId());
            	if(key.equals(SAVEDEFAULTSCHEMACALLBACK)) {
                    // The user's own diff is cleared first, so the user is left with only the new
                    // tenant default.
                    UserConfigServiceHelper.clearSetting(userId, USERCONFIGKEY); // 清空自己个性化数据
                    UserConfigServiceHelper.setSetting(0L,TENANTCONFIGKEY,difXML);
            	}else if(key.equals(SAVEPERSONALSCHEMACALLBACK)) {
                    UserConfigServiceHelper.setSetting(userId,USERCONFIGKEY,difXML);
            	}
            	appStoreList(AppSchemeType.USERSCHEME);
            	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MyAppPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]), 3000);
            }else if(CANCEL.equals(resultKey)) {
            	appStoreList(AppSchemeType.USERSCHEME);
            }
            // Runs for any result, so the cached layout never outlives one confirm dialog.
            this.getPageCache().remove(SAVEAPPS);
        } else if(key!=null&& key.equals(DELETE_COMFIRM)){
            // The custom value carries the menu id; only rows matching both the current user and
            // that menu are deleted.
            String menuValue = evt.getCustomVaule();
            if(evt.getResult().equals(MessageBoxResult.Yes)){
                Long userId = RequestContext.get().getCurrUserId();
                QFilter userFilter = new QFilter("user","=",userId);
                QFilter menuFilter = new QFilter("menu","=",menuValue);
                DeleteServiceHelper.delete("portal_usermarkedmenu",new QFilter[]{userFilter,menuFilter});
            }
        }

    }
    /**
     * Renders a scheme in the old portal's list; when the user has no permitted apps, the list
     * panel is hidden, the empty tip is shown and no data is sent.
     */
    private void appStoreList(AppSchemeType appSchemeType) {
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger,this.getView());
        Map<String, String> mapHasPerApps = portalUtil.getHasPerAppIdsWithCloud();
        if (mapHasPerApps == null || mapHasPerApps.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"emptytipflex"});
            return;
        }
        // The permission check above only decides between the empty tip and the list; the list
        // content comes from the scheme filter.
        JSONArray apps = getResultApps(true,appSchemeType);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("APPSTORELIST", apps);

    }

    /**
     * Sends fixed image paths, app ids and localized texts for the right-hand panel to the client
     * in one RIGHTPARTINFO action.
     */
    private void getAppRightPart() {
        JSONObject dataInfo = new JSONObject();
        dataInfo.put("appShopImage", "DEV/DEVPORTAL/appStore_0_iBnOZlllPnQurTi4hD.png");
        dataInfo.put("appShopClickImage", "DEV/DEVPORTAL/app_appShopClick_0_M8pEARbesYf8R5fbil.png");
        dataInfo.put("shareImage", "DEV/DEVPORTAL/shareService_0_KuLtcNsNlJ3soso0SE.png");
        dataInfo.put("shareImageForAppId", "83bfebc8000020ac");
        dataInfo.put("shareText", ResManager.loadKDString("打造社交化共享平台模式", "MyAppPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
        dataInfo.put("robatAppImage", "DEV/DEVPORTAL/finRobot_0_P3nxR3lSim3JcCg6z6.png");
        dataInfo.put("finImageFormAppId", "3815fd11000209ac");
        dataInfo.put("finText", ResManager.loadKDString("语言    智能    财务云", "MyAppPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("RIGHTPARTINFO", dataInfo);
    }


    /**
     * Loads every app in the system and filters it by scheme; runtime false with a null scheme is
     * the base used for diffs. If filtering throws, the error is logged and the unfiltered list is
     * returned.
     */
    private JSONArray getResultApps(boolean runtime, AppSchemeType appSchemeType) {
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger,this.getView());
        JSONArray allApps = portalUtil.getAllAppsInSystem();
        try {
            // 根据方案过滤所有应用
        	allApps = portalUtil.getAppsFilters(runtime, appSchemeType, allApps);
        }catch(Exception e){
        	logger.error(e.getMessage());
        }
        return allApps;
    }

    private void feedback(){
        FeedbackUtil.openFeedback(getView());
    }

    /**
     * Opens a multi-select app picker preselected with the current layout's apps; the new portal
     * takes the layout from the page cache, the old one from the arg's apps text.
     */
    private void addApp(JSONObject arg) {
        String apps = null;
        String cloudId = (String)arg.get("cloudId");
        if(isNewPortal()){
            apps = this.getView().getPageCache().get(PAGECACHE_MYAPP);
        }else {
            apps = arg.getString("apps");
        }

        if (apps == null || apps.trim().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("新增应用，传递参数失败，请稍后再试...", "MyAppPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]), 3000);
            return;
        }

        // The old portal keeps the layout in the page cache so addAppCloseCallBack can read it
        // after the picker closes and then remove it.
        if(!isNewPortal()){
            this.getPageCache().put("apps",apps);
        }

        // The list is created for the app layout entity and then shown through the tree-list form
        // set on the next lines.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
        listShowParameter.setCaption(ResManager.loadKDString("管理应用", "MyAppPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]));
        listShowParameter.setFormId("bos_devp_apptreelistf7");
        listShowParameter.setCustomParam("onlyvisible", Boolean.TRUE);
        if(StringUtils.isNotEmpty(cloudId)) {
            listShowParameter.setCustomParam("focusCloudId",cloudId);
        }
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        List<String> selectAppIds  = getSelectAppIds(apps);

        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger,this.getView());
        // 获取当前用户具有权限的应用
        Set<String> myApp = portalUtil.getUserHasPerAppIds();
        // When the user has permitted apps, both the preselection and the list are limited to
        // them; with an empty or null set neither is limited.
        if (myApp != null && myApp.size() > 0) {
            selectAppIds.retainAll(myApp);
            filters.add(new QFilter("id", "in", myApp));
        }
        listShowParameter.setSelectedRows(selectAppIds.toArray());
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));
        listShowParameter.setMultiSelect(true);

        this.getView().showForm(listShowParameter);
    }

    /**
     * Collects app ids in layout order, skipping entries whose iscloud flag is true; for
     * [[{id:c1,iscloud:true},{id:a1},{id:a2}]] it returns [a1,a2]. An entry with iscloud false is
     * kept as an app.
     */
    private List<String> getSelectAppIds(String apps) {
        JSONArray appArray = JSONObject.parseArray(apps);
        List<String> appIds = new ArrayList<>(10);
        appArray.forEach(appObj -> {
            JSONArray appObj1 = (JSONArray)appObj;
            appObj1.forEach(app ->{
                JSONObject app0 = (JSONObject)app;
                Boolean isCloud = app0.getBoolean("iscloud");
                if(isCloud == null ||  !isCloud) {
                    appIds.add(app0.getString("id"));
                }
            });
        });
        return appIds;
    }

    /**
     * Turns the picker's full selection into a change set against the layout the picker was opened
     * with, then applies it to that layout.
     */
    private void addAppCloseCallBack(List<String> appIds) {
        String appsContent = null;
        if(isNewPortal()){
            appsContent = this.getView().getPageCache().get(PAGECACHE_MYAPP);
        }else {
            IPageCache pageCache = this.getPageCache();
            appsContent = (String) pageCache.get("apps");
            pageCache.remove("apps");
        }
        List<String> selectAppIds = getSelectAppIds(appsContent);
        JSONArray allApps = JSONArray.parseArray(appsContent);
        List<String> deleteAppIds = new ArrayList<>(selectAppIds.size());
        List<String> addAppIds = new ArrayList<>(appIds.size());
        // Two set differences: with previous [a1,a2] and selection [a2,a3], deleteAppIds is [a1]
        // and addAppIds is [a3].
        deleteAppIds.addAll(selectAppIds);
        deleteAppIds.removeAll(appIds);
        addAppIds.addAll(appIds);
        addAppIds.removeAll(selectAppIds);
        //更新新增应用
        for(String appId : addAppIds){
            AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appId);
            AppElement appElement = appMetadata.getAppElement();
            // If any added app has no element, a tip is shown and the method returns before
            // deletions or saving, so the layout is left as it was.
            if (appElement == null) {
                this.getView().showTipNotification(ResManager.loadKDString("查询新加应用失败，请稍后再试...", "MyAppPlugin_9", BOS_PORTAL_PLUGIN, new Object[0]), 3000);
                return;
            }
            addNewAppToContent(appMetadata, allApps);
        }
        //更新删除应用
        deleteAppFromContent(deleteAppIds, allApps);

        if(isNewPortal()){
            // The new portal stores the result at once and refreshes the panel; the old portal
            // only sends it to the client, and nothing is stored until the client submits
            // saveapps.
            saveAppsNewPortal(allApps);
        }else {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("APPSTORELIST", allApps);
        }

    }

    /**
     * Appends an app entry to the group of its cloud, or creates a new group when no group has
     * that cloud; allApps is changed in place and also returned.
     */
    private JSONArray addNewAppToContent(AppMetadata appMetadata, JSONArray allApps) {
        AppElement appElement = appMetadata.getAppElement();
        boolean newCloudIsNeed = true;
        String cloudId = appMetadata.getBizCloudID();
        JSONObject app = new JSONObject();
        String appImage = appElement.getImage();
        // A blank app image is replaced by a fixed default icon path.
        if (appImage == null || "".equals(appImage.trim())) {
            appImage = "icons/pc/application/gongyingxietong_48_48.png";
        }
        app.put("cloudid", cloudId);
        app.put("id", appElement.getId());
        app.put("image", appImage);
        app.put("seq", appElement.getSeq());
        app.put("name", appElement.getName());
        app.put(DESCRIPTION, appElement.getDescription());
        // The entry has no iscloud key, which is how refreshMyAppPanel and getFilterApps recognize
        // it as an app.
        app.put("alluserapp",appElement.getAllUserApp());
        app.put("usertype",appElement.getUserType());


        for(int i = 0;i<allApps.size();i++){
            JSONArray cloud_app = (JSONArray)allApps.getJSONArray(i);
            // Only element 0 of each group is compared, and the first matching group receives the
            // app.
            if(cloud_app.getJSONObject(0).get("id").equals(cloudId)){
                newCloudIsNeed = false;
                cloud_app.add(app);
                break;
            }
        }
        // A new group is loaded from the bizcloud record and added at the end, holding the cloud
        // entry marked iscloud followed by this one app.
        if(newCloudIsNeed){
            String fields = "id, bumber, name, image, backimage";
            DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(cloudId,"bos_devportal_bizcloud",fields);
            JSONArray cloud_app = new JSONArray();
            JSONObject cloud = new JSONObject();
            String image = cloudObject.getString("image");
            String bgImage = cloudObject.getString("backimage");
            if (image == null || "".equals(image.trim())) {
                image = "images/pc/cardbackground/cloud_ pingtai.png";
            }
            cloud.put("id", cloudId);
            cloud.put("iscloud", Boolean.TRUE);
            cloud.put("name", cloudObject.getLocaleString("name"));
            cloud.put("pgimage", image);
            cloud.put("bgimage", bgImage);
            cloud_app.add(cloud);
            cloud_app.add(app);
            allApps.add(cloud_app);
        }
        return allApps;
    }

    /**
     * Removes app entries whose id is in removeAppIds, drops groups left with only their cloud
     * entry, and stops once as many entries as ids have been removed.
     */
    private void deleteAppFromContent(List<String> removeAppIds, JSONArray allApps) {
        if(CollectionUtils.isEmpty(removeAppIds)){
            return;
        }
        // For groups [c1,a1,a2],[c2,a3] and ids [a1,a3]: a1 is removed from the first group, the
        // second shrinks to [c2] and is dropped, and num reaches 2, ending the loop.
        int num = 0;
        Iterator<Object> cloudAppIt = allApps.iterator();
        while(cloudAppIt.hasNext()) {
            JSONArray cloud_app = (JSONArray)cloudAppIt.next();
            Iterator<Object> appIt = cloud_app.iterator();
            while(appIt.hasNext()) {
                JSONObject app = (JSONObject)appIt.next();
                String appId = app.getString("id");
                if(removeAppIds.contains(appId)) {
                    appIt.remove();
                    num ++;
                }
            }
            //如果应用云下所有应用都删除
            if(cloud_app.size() == 1) {
                cloudAppIt.remove();
            }
            //如果方案中的应用都处理完毕则退出
            if(num == removeAppIds.size()) {
                break;
            }
        }
    }

    //云排序
    public void cloudOrderChange(AppNavigationMenuEvent evt){
        Map<String, Object> arg = evt.getArgs();
        // The data list arrives in the dragged order; each cloud id maps to its index from 0,
        // which becomes its position in the saved layout.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)arg.get("data");
        Map cloudMap = new HashMap<>();
        if(dataList != null && dataList.size() > 0){
            for(int i=0;i<dataList.size();i++){
                cloudMap.put(dataList.get(i).get("id"),i);
            }
            //拖拽后的云应用数据提交后端进行保存
            JSONArray myApps = getMyApps();
            saveSortClouds(myApps,cloudMap);
        }

    }
    //同一云下应用排序
    public void appOrderChange(AppNavigationMenuEvent evt){
        // Apps map to index plus 1 because position 0 of every group holds the cloud entry; for
        // [{appId:a2},{appId:a1}] the map is {a2:1,a1:2}.
        Map<String, Object> arg = evt.getArgs();
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)arg.get("data");
        Map appMap = new HashMap<>();
        String cloudId =null;
        if(dataList != null && dataList.size() > 0){
            for(int i=0;i<dataList.size();i++){
                appMap.put(dataList.get(i).get("appId"),i+1);
                // Overwritten on every pass, so the last entry's cloud id is used; all entries are
                // expected to belong to the same cloud.
                cloudId = String.valueOf(dataList.get(i).get("cloudId"));
            }
            //拖拽后的云应用数据提交后端进行保存
            JSONArray myApps = getMyApps();
            saveSortApps(myApps,appMap,cloudId);
        }
    }




    /**
     * Builds a reordered copy of the layout from cloud id to position and saves it with a panel
     * refresh; an empty layout or map means nothing is saved.
     */
    private void saveSortClouds(JSONArray myApps,Map cloudSeqMap) {
        if(myApps == null || myApps.size()==0) {
            return;
        }
        if(cloudSeqMap == null || cloudSeqMap.size()==0) {
            return;
        }
        JSONArray cloudAndAppArray = myApps;
        // The clone is shallow, so groups and cloud entries are shared with the original and the
        // seq written below shows in both.
        JSONArray sortCloudArray = (JSONArray)cloudAndAppArray.clone();
        for(int i = 0; i< cloudAndAppArray.size(); i++) {
            JSONArray appArray = (JSONArray)cloudAndAppArray.get(i);
            JSONObject cloudObject  =(JSONObject)appArray.get(0);
            if(cloudSeqMap != null && cloudSeqMap.size()>0) {
                cloudObject.put("seq", cloudSeqMap.get(cloudObject.get("id")));
            }
            String id = cloudObject.getString("id");
            if(!StringUtils.isEmpty(id)) {
                Object seq =  cloudSeqMap.get(id);
                if(!kd.bos.orm.util.StringUtils.isEmpty(seq)) {
					// Each group is written into the clone at its new position; layout [G1,G2]
					// with map {c2:0,c1:1} gives [G2,G1].
					sortCloudArray.set(Integer.parseInt(seq.toString()), appArray);
                }
            }
        }
        String saveApp = sortCloudArray.toJSONString();

        setSaveApps(saveApp, false, true);
    }

    /**
     * Reorders the apps of one cloud group from app id to position and saves without refreshing
     * the panel; a blank cloud id or an empty map means nothing is saved.
     */
    private void saveSortApps(JSONArray myApps,Map appSeqMap, String appSortCloudId) {
        if(StringUtils.isEmpty(appSortCloudId)) {
            return;
        }
        if(appSeqMap == null || appSeqMap.size() == 0) {
            return;
        }
        JSONArray cloudAndAppArray = myApps;
        JSONArray sortAppArray = null;
        int index = 0;
        for(int i = 0; i< cloudAndAppArray.size(); i++) {
            JSONArray appArray = (JSONArray)cloudAndAppArray.get(i);
            JSONObject cloudObject  =(JSONObject)appArray.get(0);
            String id = cloudObject.getString("id");
            if(!StringUtils.isEmpty(id) && id.equals(appSortCloudId)) {
                index = i;
                // The group is cloned before apps are placed, so element 0 keeps the cloud entry
                // while positions 1 and up are rewritten.
                sortAppArray = (JSONArray)appArray.clone();
                if(appSeqMap != null && appSeqMap.size()>0) {
                    for(int j = 1; j < appArray.size(); j++) {
                        JSONObject appObject = (JSONObject)appArray.get(j);
                        appObject.put("seq", appSeqMap.get(appObject.get("id")));
                        String number = appObject.getString("id");
                        if(!StringUtils.isEmpty(number) && kd.bos.dataentity.utils.StringUtils.isNotBlank(appSeqMap.get(number))) {
                            // An app whose id is missing from the map keeps the slot it had in the
                            // clone.
                            sortAppArray.set(Integer.parseInt(appSeqMap.get(number).toString()), appObject);
                        }
                    }
                }
            }
        }
        // Only the matched group is replaced; index stays 0 when no group matched.
        cloudAndAppArray.set(index, sortAppArray);
        String saveApp = cloudAndAppArray.toJSONString();
        setSaveApps(saveApp, false, false);
    }

    /**
     * Only asks for confirmation; clearing and re-rendering happen in confirmCallBack under the
     * doreset id.
     */
    private void resetApps(){
        this.getView().showConfirm(ResManager.loadKDString("【重置】将清空个性化信息，请确认继续执行？", "MyAppPlugin_10", BOS_PORTAL_PLUGIN, new Object[0]),
                MessageBoxOptions.OKCancel,new ConfirmCallBackListener("doreset"));
    }

    private void saveApps(JSONObject arg) {
        if (arg == null) {
            return;
        }
        JSONArray cloudAndAppArray = (JSONArray) arg.get("apps");
        // Renumbering changes the JSONArray held inside arg, so the text read on the next line
        // already carries the new seq values.
        sortCloudAndAppArray(cloudAndAppArray);
        String apps = arg.getString("apps");
        this.getPageCache().put(SAVEAPPS, apps);
        // ischeckdefault must be present as a boolean, since the cast unboxes it; it also serves
        // as the fallback when isadminsave is missing or not a boolean.
        boolean flag = (boolean) arg.get("ischeckdefault");
        // 在应用管理页面是否是提交的管理员
        boolean isAdminSave = flag;
        try {
            isAdminSave = (boolean) arg.get("isadminsave");
        } catch (Exception exception) {
        }
        // 仅管理员可保存默认方案
        isAdminSave = isAdminSave && PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));

        setSaveApps(apps, isAdminSave, false);
    }

    private void saveAppsNewPortal(JSONArray jsonArray) {

        if (jsonArray == null) {
            return;
        }
        // Renumbering before saving keeps each seq equal to the entry's position in the array.
        sortCloudAndAppArray(jsonArray);
        setSaveApps(jsonArray.toJSONString(), false, true);
    }
    /**
     * Sets seq from array position: cloud entries get their group index from 0, apps their index
     * within the group from 1. For [[c1,a1,a2],[c2,a3]] that gives c1=0, a1=1, a2=2, c2=1, a3=1.
     */
    private void sortCloudAndAppArray(JSONArray cloudAndAppArray) {
        for(int i = 0; i< cloudAndAppArray.size(); i++) {
            JSONArray appArray = (JSONArray)cloudAndAppArray.get(i);
            JSONObject cloudObject  =(JSONObject)appArray.get(0);
            cloudObject.put("seq", i);
            for(int j =1; j< appArray.size(); j++) {
                JSONObject appObject = (JSONObject)appArray.get(j);
                appObject.put("seq", j);
            }
        }
    }

    /**
     * Stores the layout as a diff against the runtime layout rather than the full layout, then
     * updates the cache or list of the current mode.
     */
    private void setSaveApps(String apps, boolean isAdminSave, boolean isReFresh) {
    	PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
    	PersonalSchemaInfo savePersonalSchemaInfo =  personalSchemaTemplateUtil.getPersonalSchemaInfo(apps);
    	JSONArray runtimeApps = getResultApps(false,null);
    	PersonalSchemaInfo runtimePersonalSchemaInfo =  personalSchemaTemplateUtil.getPersonalSchemaInfo(runtimeApps.toString());
    	String difXML="";
    	
    	difXML = new PersonalSchemaTemplateUtil().buildDiffXml(savePersonalSchemaInfo,runtimePersonalSchemaInfo, true);
 
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // Admin saves go to the tenant key under user 0 and are logged as a default-scheme change;
        // all others go to the user's key.
        if(isAdminSave) {
            UserConfigServiceHelper.setSetting(0L,TENANTCONFIGKEY,difXML);
            addOperationLog(AppOperationType.MODIFYDEFAULTSCHEME);
        }else {
            UserConfigServiceHelper.setSetting(userId,USERCONFIGKEY,difXML);
            addOperationLog(AppOperationType.MODIFYUSERSCHEME);
        }
        if(isNewPortal()){
            // The cache is updated even without a refresh, so the next getMyApps returns the saved
            // layout instead of rebuilding it.
            this.getPageCache().put(PAGECACHE_MYAPP,apps);
            if(isReFresh){
                AppNavigationMenu appnavigationmenuap = (AppNavigationMenu)this.getControl("appnavigationmenuap");
                refreshMyAppPanel(appnavigationmenuap);
            }
        }else {
            appStoreList(AppSchemeType.USERSCHEME);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MyAppPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]), 3000);
        }
    }

    /**
     * Maps operation values 1 to 4 to localized names; any other value leaves the name null, but
     * the log entry is still written.
     */
    private void addOperationLog(AppOperationType appOperationType) {
        if(appOperationType == null) {
            return;
        }
        String operationName = null;
        switch (appOperationType.getValue()) {
            // 修改个人方案
            case 1:
                operationName = ResManager.loadKDString("修改应用个性方案", "MyAppPlugin_25", BOS_PORTAL_PLUGIN, new Object[0]);
                break;
            // 修改默认方案
            case 2:
                operationName = ResManager.loadKDString("修改应用默认方案", "MyAppPlugin_26", BOS_PORTAL_PLUGIN, new Object[0]);
                break;

            // 恢复默认
            case 3:
                operationName = ResManager.loadKDString("恢复默认", "MyAppPlugin_28", BOS_PORTAL_PLUGIN, new Object[0]);
                break;

            // 恢复显示所有应用
            case 4:
                operationName = ResManager.loadKDString("恢复显示所有应用", "MyAppPlugin_27", BOS_PORTAL_PLUGIN, new Object[0]);
                break;
			default:
				break;
        }

        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(operationName);
        appLogInfo.setOpDescription(operationName);
        // The business object and app ids are fixed, so every entry written here is filed under
        // the same object.
        appLogInfo.setBizObjID("tenant_myapp");
        appLogInfo.setBizAppID("2deb950100005dac");
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);

    }

    /**
     * Resolves an app number, checks metadata and required parameters, and then opens the app in
     * the way its metadata and the mode call for; each failed check shows a message and returns.
     */
    private void gotoApp(JSONObject arg,GoAppEnum goAppEnum,String appId) {
        if(!isNewPortal()) {
            // In the old portal arg must not be null: the number comes from appnumber, or is
            // looked up from appid when appnumber is blank.
            appId = arg.getString("appnumber");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(appId)) {
                String bizAppId = arg.getString("appid");
                appId = AppMetadataCache.getAppNumberById(bizAppId);
            }
        }else {
            // In the new portal the appId parameter is an id and is replaced here by the app
            // number, which is what the later steps and messages use.
            appId = AppMetadataCache.getAppNumberById(appId);
        }

        AppInfo app = null;
        try {
             app = AppMetadataCache.getAppInfo(appId);
        } catch (KDException keException) {
            // A failed metadata lookup shows its stack-trace message and stops; a null result is
            // reported separately below.
            this.getView().showErrorNotification(keException.getStackTraceMessage());
            return;
        }


        if (app == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用【", "MyAppPlugin_11", BOS_PORTAL_PLUGIN, new Object[0]) + appId + ResManager.loadKDString("】运行期元数据不存在，请到【开发者门户】中确认该应用是否可见并已启用！", "MyAppPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        // The parameter checks only stop the open when a message is returned; a blank message lets
        // the open continue.
        if (CLOUD_ID_ICC.equals(app.getCloudId())) {
            String missMsg = YZJSpecialEditionUtils.isMissYzjParams();
            if(kd.bos.dataentity.utils.StringUtils.isNotBlank(missMsg)){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_config_add", this);
                Map<Integer,String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消","MyAppPlugin_13",BOS_PORTAL_PLUGIN,new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("去添加参数","MyAppPlugin_14",BOS_PORTAL_PLUGIN,new Object[0]));
                this.getView().showConfirm(missMsg,"",MessageBoxOptions.OKCancel, ConfirmTypes.Save,confirmCallBacks,btnNameMaps);
                return;
            }
        }

        // 针对开发平台，增加判空逻辑
        if(CLOUD_ID_DATA.equals(app.getCloudId())
                && APP_INFO_ID_DMO.equals(app.getAppId())){
            AppParam apm = new AppParam();
                apm.setAppId(APP_ID_DMO);
                apm.setViewType("15");
                apm.setOrgId(100000L);
                apm.setActBookId(0L);
            String dmoUrl = (String) SystemParamServiceHelper.loadAppParameterFromCache(apm, PARAM_KEY_DMO);
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(dmoUrl)){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_goto_cts", this);
                Map<Integer,String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消","MyAppPlugin_13",BOS_PORTAL_PLUGIN,new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("去添加参数","MyAppPlugin_14",BOS_PORTAL_PLUGIN,new Object[0]));
                String missMsg = ResManager.loadKDString("请联系管理员配置数据开发平台服务器地址，配置路径为：系统服务云>>配置工具>>系统参数>>数据服务云>>数据开发平台",
                                                        "MyAppPlugin_24", BOS_PORTAL_PLUGIN, new Object[0]);
                this.getView().showConfirm(missMsg,"",MessageBoxOptions.OKCancel, ConfirmTypes.Save,confirmCallBacks,btnNameMaps);
                return;
            }
        }

        // appId holds the app number at this point, so the ladder app is recognized by number.
        if (CLOUD_LADDER.equals(appId)) {
            cloudLadderSkip();
            return;
        }

        String mainPageNumber = app.getHomeNum();
        String homeURL = app.getHomeURL();
        // The new portal takes the localized name from metadata; the old portal takes it from the
        // arg sent by the client.
        String appName = isNewPortal()?app.getName().getLocaleValue():arg.getString(APPNAME);
        //新门户-新窗口打开，直接跳转home_page
        if(isNewPortal() && GoAppEnum.NewPortalNewWindowOpen.name().equals(goAppEnum.name())) {
            // A new-window open of an app whose open type is not 1 goes straight to the home_page
            // form for that app number; open type 1 falls through to the normal paths below.
            if(!"1".equals(app.getOpenType())) {
                this.getView().openUrl("?formId=home_page&appNumber="+app.getNumber());
                return;
            }
        }

        if(!isNewPortal()) {
            // In the old portal, apps listed by BrandUpEnum end here: the URL opens only when the
            // user holds one of the listed apps, and the method returns either way.
            List<String> appNumbers = BrandUpEnum.getAppNumbers(appId);
            if(appNumbers != null) {
                if(isHasPermApps(appNumbers,appName)){
                    this.getView().openUrl("?appNumber=" +appId);
                }
                return;
            }
        }
        // 跳转URL类型
        if("1".equals(app.getMainFormType())){
            if(kd.bos.dataentity.utils.StringUtils.isNotBlank(homeURL)) {
                this.getView().openUrl(homeURL);
            }
        }else {
            if (kd.bos.dataentity.utils.StringUtils.isBlank(mainPageNumber)) {
                this.getView().showErrorNotification(ResManager.loadKDString("应用首页没有配置，请到【开发者门户】配置后再试！", "MyAppPlugin_15", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            try {
                OpenPageUtils.openApp(appId,null ,null,this.getView(),appName);
            }catch(KDException ex){
                // Only a missing home form is reported; any other KDException propagates to the
                // caller.
                if(BosErrorCode.metaNotFound.equals(ex.getErrorCode())){
                    this.getView().showErrorNotification(ResManager.loadKDString("应用配置的首页表单【", "MyAppPlugin_16", BOS_PORTAL_PLUGIN, new Object[0]) + mainPageNumber + ResManager.loadKDString("】已经不存在，请到【开发者门户】进行检查！", "MyAppPlugin_17", BOS_PORTAL_PLUGIN, new Object[0]));
                }else{
                    throw ex;
                }
            }
        }
    }

    /**
     * Keeps in appNums only the numbers the user is permitted to use, changing the caller's list
     * in place, and returns true when any remain. With appNums [x,y] and permitted {y} the list
     * becomes [y] and the result is true.
     */
    public boolean isHasPermApps(List<String> appNums,String appName){
        // 具有的应用权限
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, this.getView());
        Set<String> resultApps = portalUtil.getUserHasPerAppNumbers();
        // A user with no permitted apps gets the same no-permission message as one whose listed
        // apps were all removed.
        if (resultApps == null || resultApps.isEmpty()) {
            this.getView().showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限","OpenPageUtils_2", BOS_PORTAL_PLUGIN,new Object[0]),appName));
            return false;
        }
        Iterator<String> iterator = appNums.iterator();
        while(iterator.hasNext()){
            String item = iterator.next();
            boolean isExist = resultApps.stream().anyMatch(a->a.equals(item));
            if(!isExist) {
                iterator.remove();
            }
        }
        if(CollectionUtils.isEmpty(appNums)) {
            this.getView().showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限","OpenPageUtils_2", BOS_PORTAL_PLUGIN,new Object[0]),appName));
            return false;
        }
        return true;
    }

    /**
     * Sends two flags to the client: whether the user is an admin, and whether a reset is worth
     * offering.
     */
    private void isAdminUser() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId);
        String personApps = UserConfigServiceHelper.getSetting(userId, USERCONFIGKEY);
        String defaultSchemaApps = UserConfigServiceHelper.getSetting(0L, TENANTCONFIGKEY);
        boolean resetflag = false;
        // A reset is offered when the user has a personal diff, or when an admin sees a stored
        // tenant default; a non-admin with only a tenant default gets false.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(personApps)) {
            resetflag = true;
        }
        if (isAdminUser && kd.bos.dataentity.utils.StringUtils.isNotBlank(defaultSchemaApps)) {
            resetflag = true;
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("ISMANAGER", isAdminUser);
        proxy.addAction("APPINDIVIDUALIZATIONSTORELIST", resetflag);

    }

    /**
     * 应用编辑
     */
    private void editAppInfo(JSONObject arg) {
        // Opens the edit form modally with the client's payload as appinfo; the result comes back
        // through closedCallBack under appinfoeditclosecallback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_runtimeinfoedit");
        parameter.setCaption(ResManager.loadKDString("编辑","MyAppPlugin_20",BOS_PORTAL_PLUGIN,new Object[0]));
        parameter.setCustomParam("appinfo",arg);
        CloseCallBack callBack = new CloseCallBack(this, "appinfoeditclosecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * 应用组信息编辑
     */
    private void editCloudInfo(JSONObject arg) {
        // Same flow as editAppInfo, but for a cloud group, passing cloudinfo and returning through
        // cloudinfoeditclosecallback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_cloudinfoedit");
        parameter.setCaption(ResManager.loadKDString("编辑","MyAppPlugin_20",BOS_PORTAL_PLUGIN,new Object[0]));
        parameter.setCustomParam("cloudinfo",arg);
        CloseCallBack callBack = new CloseCallBack(this, "cloudinfoeditclosecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * 云梯跳转
     */
    private void cloudLadderSkip() {
        // A null response and a response whose msg is not SUCCESS each show a message and stop;
        // only a successful response produces a URL.
        Map<String,Object> cloudLadderResp = CloudLadderSkipUtils.cloudLadderAuth();
        if (Objects.isNull(cloudLadderResp)) {
            this.getView().showMessage(ResManager.loadKDString("运维服务返回参数为空，请联系管理员", "MyAppPlugin_21", BOS_PORTAL_PLUGIN, new Object[0]),
                    ResManager.loadKDString("运维服务返回参数为空，请联系管理员", "MyAppPlugin_21", BOS_PORTAL_PLUGIN, new Object[0]), MessageTypes.Default);
            return;
        }
        if (!"SUCCESS".equals(cloudLadderResp.get("msg"))) {
            Integer error = (Integer)cloudLadderResp.get("error");
            this.getView().showMessage(ResManager.loadKDString("运维服务错误原因：错误码为：", "MyAppPlugin_22", BOS_PORTAL_PLUGIN, new Object[0]) + error + ";" + cloudLadderResp.get("msg") +
                    ResManager.loadKDString(",请联系管理员", "MyAppPlugin_23", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        String phone = CloudLadderSkipUtils.getOPSPhone();
        // The URL joins the service base URL, a redirect path, the returned token and the phone
        // number as uniqueId; the client opens it through an openUrl action.
        StringBuilder sb = new StringBuilder(CloudLadderSkipUtils.getOPSUrl());
        sb.append("boss/open/redirect?token=");
        sb.append(cloudLadderResp.get("token"));
        sb.append("&uniqueId=");
        sb.append(phone);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,String> mpURL = new HashMap<>(2);
        mpURL.put("url",sb.toString());
        mpURL.put("openStyle","1");
        proxy.addAction("openUrl", mpURL);
    }


    /**
     * 刷新左侧_我的应用mapList
     */
    private void refreshMyAppPanel(AppNavigationMenu appnavigationmenuap) {
        // Flattens the layout into one map per cloud with cloudId, name and items and hands the
        // list to the menu control; a null or empty layout sets an empty list.
        JSONArray allApps = getMyApps();

        List<Map<String,Object>> cloudListMap = new LinkedList<>();
        List<Map<String,Object>> appListMap = new LinkedList<>();
        if (allApps != null && allApps.size() > 0) {
            String cloudId = null;
            String name = null;
            Integer seq = null;
            for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext(); ) {
                JSONArray cloudAndApp = (JSONArray)iterAllApp.next();
                for(Iterator iterCloudAndApp = cloudAndApp.iterator();iterCloudAndApp.hasNext();) {
                    JSONObject cloudOrApp = (JSONObject)iterCloudAndApp.next();
                    // Any entry with an iscloud key, whatever its value, counts as a cloud; all
                    // others count as apps and collect under the current cloud.
                    if(cloudOrApp.get("iscloud") == null) {

                        Map<String,Object> appMap = new LinkedHashMap<>();
                        appMap.put("appId", cloudOrApp.getString("id"));
                        appMap.put("cloudId", cloudOrApp.getString("cloudid"));
                        appMap.put("image", cloudOrApp.getString("image"));
                        appMap.put("name", getLocalValue(cloudOrApp.getString("name")));
                        appMap.put("description", getLocalValue(cloudOrApp.getString("description")));

                        appListMap.add(appMap);
                    }else {
                        // Reaching a cloud entry flushes the apps gathered so far under the
                        // previous cloud; a cloud with no apps is skipped. For
                        // [[c1,a1],[c2],[c3,a2]], c1 gets a1, c2 is skipped and c3 is flushed
                        // after the loop.
                        if(appListMap!=null && appListMap.size()>0) {
                            Map<String,Object> cloudMap = new LinkedHashMap<>();
                            //复制一份，避免后面的clear清掉已加入的数据
                            List<Map<String,Object>> appListMapTemp = new LinkedList<>(appListMap);
                            cloudMap.put("cloudId", cloudId);
                            cloudMap.put("name", name);
                            cloudMap.put("items",appListMapTemp);
                            cloudListMap.add(cloudMap);
                        }
                        cloudId = cloudOrApp.getString("id");
                        name = getLocalValue(cloudOrApp.getString("name"));
                        // Clearing the shared list is why each flush copies it first.
                        appListMap.clear();
                    }
                }

            }

            // The last cloud is always added, even when it has no apps.
            Map<String,Object> itemCloudMap = new LinkedHashMap<>();
            //复制一份，避免与appListMap共用
            List<Map<String,Object>> appListMapTp = new LinkedList<>(appListMap);
            itemCloudMap.put("cloudId", cloudId);
            itemCloudMap.put("name", name);
            itemCloudMap.put("items",appListMapTp);
            cloudListMap.add(itemCloudMap);

        }
        appnavigationmenuap.setMyAppData(cloudListMap);
    }

    private JSONArray getMyApps() {
        //先从缓存中拿
        String myAppCache = this.getView().getPageCache().get(PAGECACHE_MYAPP);
        // A cached layout is returned as is, without checking permissions again, and on this path
        // PAGECACHE_MYHASPERAPP is not written.
        if(StringUtils.isNotEmpty(myAppCache)){
            JSONArray jsonArray = JSONArray.parseArray(myAppCache);
            return jsonArray;
        }
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger,this.getView());
        JSONArray allApps = portalUtil.getAllAppsInSystem();
        // Returns null when the system has no apps, and nothing is cached in that case.
        if(allApps == null || allApps.size() ==0) {
            return null;
        }
        // 根据方案过略,只展示个人方案的内容
        JSONArray filterBySchemeApps = portalUtil.getFilterBySchemeApps(allApps, RequestContext.get().getCurrUserId(), AppSchemeType.USERSCHEME);
        //当前登录人具有权限的应用
        JSONArray hasPerApps = portalUtil.getAppsAfterFilter(allApps,RequestContext.get().getCurrUserId());

        // The permitted apps are cached for the recent-apps list before the intersection, so that
        // list can show permitted apps the user's scheme hides.
        this.getView().getPageCache().put(PAGECACHE_MYHASPERAPP,hasPerApps.toJSONString());
        JSONArray finalFilterApp = getFilterApps(filterBySchemeApps, hasPerApps);

        if(finalFilterApp != null){
            this.getView().getPageCache().put(PAGECACHE_MYAPP,finalFilterApp.toJSONString());
        }

        return finalFilterApp;
    }

    /**
     * Intersects the scheme layout with the permitted apps and keeps the scheme's order and
     * grouping; the scheme layout is changed in place.
     */
    private JSONArray getFilterApps(JSONArray filterBySchemeApps,JSONArray hasPerApps) {

        // With no scheme layout the permitted list is returned as is; with a scheme but no
        // permitted apps the result is null.
        if(filterBySchemeApps == null || filterBySchemeApps.size() ==0) {
            return hasPerApps;
        }
        if(hasPerApps == null || hasPerApps.size() ==0){
            return null;
        }
        Set<String> appsSets = new HashSet<>();
        for (Iterator iterAllApp = hasPerApps.iterator(); iterAllApp.hasNext(); ) {
            JSONArray cloudAndApp = (JSONArray)iterAllApp.next();
            for(Iterator iterCloudAndApp = cloudAndApp.iterator();iterCloudAndApp.hasNext();) {
                JSONObject cloudOrApp = (JSONObject)iterCloudAndApp.next();
                if(cloudOrApp.get("iscloud") == null) {
                    String id = cloudOrApp.getString("id");
                    if(kd.bos.dataentity.utils.StringUtils.isNotBlank(id)) {
                        appsSets.add(id);
                    }
                }
            }
        }

        for (Iterator iterAllApp = filterBySchemeApps.iterator(); iterAllApp.hasNext(); ) {
            JSONArray cloudAndApp = (JSONArray)iterAllApp.next();
            for(Iterator iterCloudAndApp = cloudAndApp.iterator();iterCloudAndApp.hasNext();) {
                JSONObject cloudOrApp = (JSONObject)iterCloudAndApp.next();
                if(cloudOrApp.get("iscloud") == null) {
                    String id = cloudOrApp.getString("id");
                    // Entries with a blank id are kept; any other app not in the permitted set is
                    // removed.
                    if(kd.bos.dataentity.utils.StringUtils.isNotBlank(id) && !appsSets.contains(id)){
                        iterCloudAndApp.remove();
                    }
                }
            }
            // A group left with only its cloud entry is dropped: with permitted {a1},
            // [[c1,a1,a2],[c2,a3]] becomes [[c1,a1]].
            if(cloudAndApp.size()==1){
                iterAllApp.remove();
            }
        }
        return filterBySchemeApps;
    }

    private void refreshMyCurentUserApp(AppNavigationMenu appnavigationmenuap) {
        //缓存获取我的最近使用应用
        List<String> myCurrentApp = MyCurrentAppUtil.getMyCurrentAppCache();
        // With no recent apps or no cached permitted apps the control is left as it was, not
        // cleared.
        if(CollectionUtils.isEmpty(myCurrentApp)){
            return;
        }
        String myHasPerApp = this.getView().getPageCache().get(PAGECACHE_MYHASPERAPP);
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(myHasPerApp)){
            return;
        }
        JSONArray allApps = JSONObject.parseArray(myHasPerApp);
        // Each slot matches a position in the recent list, so the result keeps recent-use order
        // whatever the layout order is.
        Map<String,Object>[] mapArray = new Map[myCurrentApp.size()];
        if (allApps != null && allApps.size() > 0) {
            Iterator iterAllApp = allApps.iterator();
            while (iterAllApp.hasNext()) {
                JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
                Iterator iterCloudAndApp = cloudAndApp.iterator();
                while (iterCloudAndApp.hasNext()) {
                    JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
                    if (cloudOrApp.get("iscloud") == null) {
                        String appId = cloudOrApp.getString("id");
                        if (myCurrentApp.contains(appId)) {
                            LinkedHashMap<String, Object> appMap = new LinkedHashMap<>();
                            appMap.put("appId", cloudOrApp.getString("id"));
                            appMap.put("cloudId", cloudOrApp.getString("cloudid"));
                            appMap.put("image", cloudOrApp.getString("image"));
                            appMap.put("name", getLocalValue(cloudOrApp.getString("name")));
                            // For recent [a3,a1,a9] with a1 and a3 permitted, slots 0 and 1 are
                            // filled and slot 2 stays null; an app found in two groups keeps the
                            // last one seen.
                            mapArray[myCurrentApp.indexOf(cloudOrApp.getString("id"))] = appMap;
                        }
                    }
                }
            }
        }
        List<Map<String,Object>> resultList = new ArrayList<>();

        if(mapArray!=null && mapArray.length>0){
            // Null slots for recent apps that are no longer permitted are dropped, so the example
            // above yields [a3,a1].
            resultList = Stream.of(mapArray).filter(a -> a != null).collect(Collectors.toList());
        }
        appnavigationmenuap.setRecentlyUsed(resultList);

    }



    //关闭面板
    private void closeSlide() {
        // Asks the client to hide the slide panel of form bos_portal_myapp_new; on the new portal,
        // collapsing the panel raises afterShowSlideBill, which customEvent uses to refresh both
        // lists.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> map =new HashMap<>(2);
        map.put("formId","bos_portal_myapp_new");
        map.put("show",Boolean.FALSE);
        proxy.addAction("showSlideBill", map);
    }

}
