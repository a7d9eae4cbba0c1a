/*
 * Builds an application home page: a navigation tree made from the app's menus and any Qing menus,
 * a tab container for opened pages, and a panel that announces new features. afterCreateNewData
 * loads both menu lists and renders them through createTreeMenu and getMenuTreeNode.
 * getQingMenuArray also stores the Qing list in the page cache under "qingmenus", which
 * treeMenuClick reads later to tell Qing nodes from ordinary menus. afterBindData marks the user's
 * saved menus from portal_usermarkedmenu and sends display flags to the tab control. click then
 * handles the toolbar actions and mark toggles raised on that control. showTeamWork caches share
 * data that showShareForm needs, and the feature panel's view and close events are recorded on
 * background threads.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.pluginnew.common.BizAppHomeAbstract;
import kd.bos.portal.util.DateUtils;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.portal.util.ShortCutUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.sysint.cache.PortalAppFeaturesCache;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * Acts as its own listener for tree clicks, tab selection and tab closing; registerListener
 * attaches it to the controls.
 */
public class BizAppHomePlugin
  extends BizAppHomeAbstract
  implements TabSelectListener, TreeMenuClickListener, TabCloseListener
{
  /**
   * Key of the Tab control that hosts opened pages. Its click parameters carry a controlKey naming
   * the toolbar action, and afterBindData writes display flags into its metadata.
   */
  public static final String SUBMAINTAB = "_submaintab_";
  /**
   * Serves as a control key and as the suffix of the page cache key (pageId + "viewfeature") that
   * holds the new-feature URL between handleAppFeature and click.
   */
  public static final String VIEWFEATURE = "viewfeature";
  public static final String APPFEATUREFLEXPANEL = "appfeatureflexpanel";
  public static final String SHOW_TEAM_WORK = "showTeamWork";

  public static final String APPID = "appid";
  public static final String TITLE = "title";
  public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
  public static final String PICTUREFIELD = "picturefield";

  public static final String PAGE_ID = "pageId";
  public static final String QING = "&qing";
  public static final String QING_MENU_ID = "qingMenuId";
  public static final String QING_MENU_NAME = "qingMenuName";
  public static final String IMAGE_URL = "imageUrl";
  public static final String PARENT_ID = "parentId";
  public static final String SHOW_INSIGHT = "showInsight";
  public static final String IS_ENABLE_AI_INSIGHT = "is_enable_ai_insight";

  public static final String CONTROL_KEY = "controlKey";
  /**
   * Tab key of the application's main tab. When it is the current tab, team work uses it as the
   * bill form id and getBillFormId returns an empty string.
   */
  public static final String APPMIANTAB = "appmiantab";
  public static final String BILL_FORM_ID = "billFormId";
  public static final String BILL_NAME = "billName";
  public static final String USERNAME = "username";
  public static final String TYPE_NAME= "typeName";

  /**
   * Page cache key. showTeamWork writes the share JSON under it and showShareForm reads it back.
   */
  public static final String TO_SHARE_FORM = "toShareForm";
  public static final String SHARE_FORM_ID = "shareFormId";
  public static final String SHARE_PK_ID = "sharePkId";
  public static final String SHARE_BILL_NAME = "shareBillName";
  public static final String FLOATMENU = "floatmenu";
  private static final String TEAM_WORK_KEY = "KINGDEE_TEAM_WORK_KEY";
  /**
   * Key of the TreeMenu control that shows the application navigation.
   */
  private static final String CONS_NAVIGATIONBAR = "navigationbar";

  /**
   * Wires this plugin to the navigation tree, the sub-tab container, the toolbar and the feature
   * panel controls, so their events reach treeMenuClick, tabSelected, tabClose and click.
   */
  public void registerListener(EventObject e)
  {
    TreeMenu navigationBar = (TreeMenu)getView().getControl(CONS_NAVIGATIONBAR);
    navigationBar.addTreeMenuClickListener(this);
    Tab apptabs = (Tab)getView().getControl(SUBMAINTAB);
    apptabs.addTabSelectListener(this);
    apptabs.addClickListener(this);
    addClickListeners(new String[] { CONS_NAVIGATIONBAR });
    super.registerListener(e);
    addItemClickListeners(new String[] { "toolbarap" });
    apptabs.addTabCloseListener(this);
    addClickListeners(new String[] { VIEWFEATURE });
    addClickListeners(new String[] { "closeAppFeature" });
  }

  /**
   * Registers the "handleAppFeature" callback, which makes the client call back into
   * clientCallBack. The feature panel is hidden first and is shown again only if handleAppFeature
   * finds an unseen feature.
   */
  public void afterCreateNewData(EventObject e) {
    getView().addClientCallBack("handleAppFeature");

    getView().setVisible(Boolean.FALSE, new String[] { APPFEATUREFLEXPANEL });
    JSONArray menus = getMenuArray();
    // getQingMenuArray also caches the Qing list for treeMenuClick, so it must run before any tree
    // click is handled.
    JSONArray qingMenus = getQingMenuArray();
    // The tree is rendered only when at least one list has entries. An empty or missing Qing list
    // is passed on as null, and when both lists are empty nothing is added to the tree.
    if ((menus == null) || (menus.isEmpty()))
    {
      if ((qingMenus != null) && (!qingMenus.isEmpty()))
        renderNavigation(menus, qingMenus);
    }
    else if ((qingMenus == null) || (qingMenus.isEmpty())) {
      renderNavigation(menus, null);
    }
    else
    {
      renderNavigation(menus, qingMenus);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    String userIdStr = RequestContext.get().getUserId();

    long userId = Long.parseLong(userIdStr);

    String appNum = getView().getFormShowParameter().getAppId();
    // Highlights the menus this user has saved for the current app; the same list is reloaded and
    // refreshed after each mark toggle in click.
    List<String> markedMenuList = loadUserMarkedMenus(userId, appNum);
    TreeMenu treeMenu = (TreeMenu)getControl(CONS_NAVIGATIONBAR);
    if (treeMenu != null) {
      treeMenu.setTreeMenusMarked(markedMenuList);
    }
    // Collects metadata flags for the sub-tab control, which the client uses to show or hide
    // toolbar entries.
    Map map = new HashMap();
    Object isSearch = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");
    // Help shows when the knowledge_search parameter is absent or its text parses as true. A
    // stored "false" leaves showHelp unset.
    if ((isSearch == null) || (Boolean.parseBoolean(isSearch.toString())))
    {
      map.put("showHelp", Boolean.TRUE);
    }

    Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
    Map<String, Object> params = ParametersUtils.getCommonParameters(currentCenter);
    // Both flags default to false and stay false when no common parameters are found for the
    // account.
    map.put("showTeamWork", false);
    map.put("showInsight", false);
    if(params != null){
      // Team work turns on only for a real Boolean true; a String "true" does not count.
      if(params.get("is_enable_team_work") instanceof Boolean && (Boolean) params.get("is_enable_team_work")){
        map.put("showTeamWork", true);
      }
      // Because && binds tighter than ||, insight turns on when the parameter is missing or is
      // Boolean true. Boolean false or any non-Boolean value leaves it off.
      if(params.get(IS_ENABLE_AI_INSIGHT) == null || params.get(IS_ENABLE_AI_INSIGHT) instanceof  Boolean && (Boolean) params.get(IS_ENABLE_AI_INSIGHT)){
        map.put("showInsight", true);
      }
    }
    try {
      // The "ssc" app always hides insight, whatever the account parameters say. Any failure in
      // this check is only logged.
      if(null != getView().getFormShowParameter() &&
              StringUtils.isNotEmpty(getView().getFormShowParameter().getAppId())
              &&"ssc".equals(getView().getFormShowParameter().getAppId())){
        map.put("showInsight", false);
      }
    } catch (Exception exception) {
      logger.error(exception);
    }

    String parentFormId = getView().getFormShowParameter().getParentFormId();
    // A page embedded in "home_page" hides its own navigation; updateFloatMenuUi adjusts the float
    // menu for the same case.
    if ("home_page".equals(parentFormId)) {
      map.put("hideNav", Boolean.TRUE);
    }

    getView().updateControlMetadata(SUBMAINTAB, map);
    updateFloatMenuUi();
  }

  /**
   * Moves the float menu to a fixed top offset of "58" only when the page sits inside "home_page".
   * This matches the hideNav flag set in afterBindData.
   */
  private void updateFloatMenuUi() {
    String parentFormId = getView().getFormShowParameter().getParentFormId();
    if ("home_page".equals(parentFormId)) {
      Map floatMap = new HashMap();
      floatMap.put("top", "58");
      getView().updateControlMetadata("floatmenu", floatMap);
    }
  }

  /**
   * Dispatches client callbacks by name. Both help callbacks end in the inherited knowledgeSearch
   * through getHelpInfo.
   */
  public void clientCallBack(ClientCallBackEvent e) {
    if ("helpInfo_article".equals(e.getName())) {
      getHelpInfo("article");
    } else if ("helpInfo_course".equals(e.getName())) {
      getHelpInfo("course");
    } else if ("handleAppFeature".equals(e.getName())) {
      handleAppFeature();
    }
  }

  /**
   * Shows the new-feature panel when the cache says this user has not yet dismissed the current
   * app's feature. The app id comes from the "appid" custom parameter, or else from the form's
   * entity type. The feature URL is cached for the later viewfeature click, and a view event is
   * recorded once on a pool thread. Any exception, such as an unknown app, is logged at info
   * level, and the panel stays hidden.
   */
  private void handleAppFeature()
  {
    try {
      FormShowParameter showParameter = getView().getFormShowParameter();
      String appId = (String)showParameter.getCustomParam("appid");

      String formId = showParameter.getFormId();
      if (kd.bos.dataentity.utils.StringUtils.isEmpty(appId))
      {
        String entityTypeId = showParameter.getFormConfig().getEntityTypeId();
        appId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
      }
      AppInfo app = AppMetadataCache.getAppInfo(appId);
      String appNumber = app.getNumber();
      Long userID=Long.valueOf(RequestContext.get().getUserId());
      PortalAppFeaturesCache portalAppFeaturesCache=new PortalAppFeaturesCache();
      boolean flag=portalAppFeaturesCache.getUserAppFeatureFlag(userID,appNumber);
      if (flag)
      {
        Map<String,String> appFeature=portalAppFeaturesCache.getAppFeatrue(appNumber);
        String featureId=appFeature.get("id");
        String url=appFeature.get("url");
        String title=appFeature.get("title");
        Label label=(Label)getView().getControl("featuretitle");
        label.setText(title);
        getPageCache().put(getView().getPageId() + VIEWFEATURE, url);
        getView().setVisible(Boolean.TRUE, new String[] { APPFEATUREFLEXPANEL });
        Map<String, String> cusMap = new HashMap();
        cusMap.put("NewFeatures_id", featureId);
        // The lambda captures appNumber, formId and cusMap, which are all effectively final, so
        // the collector thread uses the values read here.
        ThreadPools.executeOnce("newFeaturesDataCollect", () -> newFeaturesDataCollect("NewFeatures_view", appNumber, formId, cusMap));
      }
    }
    catch (Exception e) {
      logger.info("handleAppFeature error:" + e.getMessage());
    }
  }
  /**
   * Builds one DataCollect record with fixed project and store ids plus the given event name and
   * custom data. Failures are logged rather than thrown, because both callers run this on a pool
   * thread.
   */
  private void newFeaturesDataCollect(String eventName,String appId,String formId,Map<String,String> cusMap)
  {
    DataCollect data = new DataCollect();
    data.setAppId(appId);
    data.setFormId(formId);
    data.setProjectId("cosmic");
    data.setStoreId("server_beacon");
    data.setEventName(eventName);
    data.setCreatTime(new Date());
    data.setCusData(cusMap);
    try {
      DataCollectServiceHelper.addData(data, getView());
    } catch (Exception e) {
      logger.error("newFeaturesDataCollect error", e);
    }
  }

  /**
   * Handles a click in two independent stages. The first dispatches on the controlKey when the
   * sub-tab control was clicked. The second handles the feature panel controls, or a mark toggle
   * when the parameters carry "isMark".
   */
  public void click(EventObject evt)
  {
    if (!(evt instanceof ClickEvent)) {
      return;
    }
    ClickEvent clickEvent = (ClickEvent)evt;
    Map<String, Object> paramsMap = clickEvent.getParamsMap();
    Control c = (Control)evt.getSource();
    String clickKey = c.getKey();
    if ((SUBMAINTAB.equals(clickKey)) && (null != paramsMap)) {
      Object controlKey = paramsMap.get(CONTROL_KEY);
      if ("pageHelp".equals(controlKey))
      {
        getHelpInfo("knowledge");
      }
      else {
        if ("pageTeamWork".equals(controlKey))
        {
          showTeamWork();
        }
        else if("pageInsight".equals(controlKey)){
          showInsight();
        }
        else if ("clickShare".equals(controlKey))
        {
          showShareForm();
        }
        else if ("newGuide".equals(controlKey))
        {
          // The guide can only be shown when a main view exists; otherwise a tip notification is
          // shown instead.
          IFormView view = getView().getMainView();
          if (view != null) {
            IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
            Map guideItems = MainPagePlugin.getHomepageGuideData(getView().getMainView());
            proxy.addAction("showGuide", guideItems);
          } else {
            getView().showTipNotification(ResManager.loadKDString("只可预览新手引导。", "BizAppHomePlugin_18", "bos-portal-plugin", new Object[0]));
          }
        }
        else if ("shortcutsSetting".equals(controlKey)) {
          ShortCutUtils.showAdvancesetting(getView());
        }
      }
    }
    // Reads the URL cached by handleAppFeature before closing the panel. closeAppFeature clears
    // the user's flag, so the panel does not come back on the next load.
    if (VIEWFEATURE.equals(clickKey)) {
      String viewfeature_url = (String)getPageCache().get(getView().getPageId() + VIEWFEATURE);
      try {
        closeAppFeature(VIEWFEATURE);
        getView().openUrl(viewfeature_url);
      }
      catch (Exception e) {
        logger.info("新特性跳转链接异常:" + viewfeature_url + e.getMessage());
      }
      return;
    }if ("closeappfeature".equals(clickKey))
      closeAppFeature("closeappfeature");
    else if ((null != paramsMap) && (null != paramsMap.get("isMark"))) {
      boolean isMark = ((Boolean)paramsMap.get("isMark")).booleanValue();
      String menuId = paramsMap.get("menuId") == null ? null : paramsMap.get("menuId").toString();
      // Menus whose id ends in "#hpce" are the help menu that createTreeMenu pins last in the
      // tree, and they cannot be marked.
      if ((menuId != null) && (menuId.endsWith("#hpce"))) {
        getView().showTipNotification(ResManager.loadKDString("帮助中心菜单不允许设置为常用菜单。", "BizAppHomePlugin_0", "bos-portal-plugin", new Object[0]));
        logger.info("菜单ID为" + menuId + "的菜单不允许设为收藏菜单");
        return;
      }

      String userIdStr = RequestContext.get().getUserId();

      long userId = Long.parseLong(userIdStr);

      String appNum = getView().getFormShowParameter().getAppId();
      // Reloads the saved marks from the database, so the duplicate check below uses stored state
      // rather than client state.
      List<String> markedMenuList = loadUserMarkedMenus(userId, appNum);

      try
      {
        // Marking a menu that is already saved does nothing, with no notification, so no duplicate
        // row is written for the same user, app and menu.
        if (isMark) {
          if (!markedMenuList.contains(menuId)) {
            DynamicObject objForSave = BusinessDataServiceHelper.newDynamicObject("portal_usermarkedmenu");
            objForSave.set("user", Long.valueOf(userId));
            objForSave.set("bizapp", appNum);
            objForSave.set("menu", menuId);
            objForSave.set("createtime", TimeServiceHelper.now());

            SaveServiceHelper.save(new DynamicObject[] { objForSave });
            markedMenuList.add(menuId);
            getView().showSuccessNotification(ResManager.loadKDString("收藏成功", "BizAppHomePlugin_1", "bos-portal-plugin", new Object[0]));
          }
        } else {
          // Unmarking deletes rows by user and menu only, so a mark on the same menu id under
          // another app is removed as well.
          DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)), new QFilter("menu", "=", menuId) });
          markedMenuList.remove(menuId);
          getView().showSuccessNotification(ResManager.loadKDString("取消收藏", "BizAppHomePlugin_2", "bos-portal-plugin", new Object[0]));
        }
      } catch (Exception e) {
        logger.error("收藏/取消收藏有误", e);
        getView().showErrorNotification(ResManager.loadKDString("收藏/取消收藏有误", "BizAppHomePlugin_3", "bos-portal-plugin", new Object[0]));
      }

      // The tree marks are refreshed after either branch, even when saving or deleting failed, so
      // the client shows the in-memory list.
      TreeMenu treeMenu = (TreeMenu)getControl(CONS_NAVIGATIONBAR);
      treeMenu.setTreeMenusMarked(markedMenuList);
    }
  }

  /**
   * Opens the share form modally using the data cached by showTeamWork (sharePkId, shareFormId,
   * shareBillName). If team work has not cached a loaded record, a tip notification is shown and
   * nothing opens.
   */
  private void showShareForm()
  {
    String shareFormStr = (String)getPageCache().get(TO_SHARE_FORM);
    if (kd.bos.dataentity.utils.StringUtils.isBlank(shareFormStr)) {
      getView().showTipNotification(ResManager.loadKDString("无效的单据", "BizAppHomePlugin_14", "bos-portal-plugin", new Object[0]));
      return;
    }
    Map<String, Object> shareForm = (Map)SerializationUtils.fromJsonString(shareFormStr, Map.class);
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_share_form");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCustomParams(shareForm);
    getView().showForm(fsp);
  }

  /**
   * Gathers details about the current tab's bill and sends them to the client's "showTeamWork"
   * action. authCode joins the record's pk, its createtime in milliseconds and the creator's
   * masterid; for example, pk "42", time 5000 and masterid 7 give "4250007". When no record is
   * found, it joins the form id and account id instead, so the main tab on account "100" gives
   * "appmiantab100". If the tab control is missing, an empty data map is sent.
   */
  private void showTeamWork()
  {
    Tab apptabs = (Tab)getView().getControl(SUBMAINTAB);
    Map<String, Object> parseResult = new HashMap(8);
    if (apptabs != null) {
      String billFormId = null;
      String currentTab = apptabs.getCurrentTab();
      String bizDataId = null;
      // Reads the app id from the "YZJAppID" system property. It goes into both the bill link and
      // the payload.
      String appId = System.getProperty("YZJAppID");
      String domainUrl = UrlService.getDomainContextUrl();
      // A trailing slash is dropped so the link built below reads ".../index.html" without a
      // double slash.
      if ((StringUtils.isNotEmpty(domainUrl)) && (domainUrl.endsWith("/"))) {
        domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
      }
      StringBuilder authCode = new StringBuilder();

      if (APPMIANTAB.equals(currentTab)) {
        billFormId = APPMIANTAB;
      } else {
        // If the tab's view is gone, the method returns and no client action is sent.
        IFormView view = getView().getViewNoPlugin(currentTab);
        if (view == null) {
          return;
        }
        // List views supply only a bill form id; no record id or share data is produced for them.
        if ((view instanceof ListView)) {
          billFormId = ((ListView)view).getBillFormId();
        } else {
          // A "billFormId" custom parameter takes precedence over the view's own form id, so forms
          // opened on behalf of a bill report that bill.
          billFormId = (String)view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
          if (billFormId == null) {
            billFormId = view.getFormShowParameter().getFormId();
          }

          MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
          if ((mainEntityType != null) && (mainEntityType.getDisplayName() != null) && (kd.bos.dataentity.utils.StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())))
          {
            parseResult.put(BILL_NAME, mainEntityType.getDisplayName().getLocaleValue());
          }
          Object pkId = null;
          try {
            pkId = view.getModel().getDataEntity().getPkValue();
          }
          catch (KDException e)
          {
            logger.info("BizAppHomePlugin--showTeamWork getpkid error");
          }
          // A pk of "0" marks an unsaved record, so no load, share data or link is produced for
          // it.
          if ((null != pkId) && (!("0".equals(pkId.toString())))) {
            bizDataId = pkId.toString();
            authCode.append(bizDataId);
            DynamicObject obj = null;
            try {
              // If loading fails, bizDataId is cleared, which skips the link and later falls back
              // to the form id.
              obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
            } catch (KDException e) {
              logger.info(String.format("BizAppHomePlugin--showTeamWork loaddata error, pkid:%s, formId:%s", new Object[] { bizDataId, billFormId }));

              bizDataId = null;
            }

            if (obj != null)
            {
              String billno = null;
              DynamicPropertyCollection property = obj.getDataEntityType().getProperties();
              // The createtime field is read only if the entity declares it, and the same Date
              // feeds both authCode and the yyyyMMdd and HHmmss strings.
              if (property.containsKey("createtime")) {
                Date createTime = obj.getDate("createtime");
                if (createTime != null) {
                  authCode.append(createTime.getTime());

                  parseResult.put("createDate", DateUtils.formatDate(createTime, "yyyyMMdd"));

                  parseResult.put("createTime", DateUtils.formatDate(createTime, "HHmmss"));
                }

              }

              if (property.containsKey("billno")) {
                billno = obj.getString("billno");
              }

              if (property.containsKey("creator")) {
                DynamicObject creator = obj.getDynamicObject("creator");
                if (creator != null) {
                  authCode.append(creator.get("masterid"));
                  parseResult.put("creatorId", creator.get("masterid"));

                  // The creator's name is taken in zh_CN only.
                  OrmLocaleValue nameLocalVal = (OrmLocaleValue)creator.get("name");
                  String name = (String)nameLocalVal.get("zh_CN");
                  parseResult.put(USERNAME, name);

                  parseResult.put("creatorName", name);
                }
              }

              // With a bill number, the bill name becomes "<display name>-<billno>".
              if (StringUtils.isNotEmpty(billno)) {
                parseResult.put(BILL_NAME, parseResult.get(BILL_NAME) + "-" + billno);
              }

              // Caches the share payload so the later "clickShare" action can open the share form
              // for this record.
              Map<String, Object> data = new HashMap(16);
              data.put(SHARE_PK_ID, bizDataId);
              data.put(SHARE_FORM_ID, billFormId);
              data.put(SHARE_BILL_NAME, parseResult.get(BILL_NAME));
              getPageCache().put(TO_SHARE_FORM, SerializationUtils.toJsonString(data));
            }
            if (bizDataId != null)
            {
              parseResult.put("billLink", domainUrl + "/index.html?pkId=" + bizDataId + "&formId=" + billFormId + "&appId=" + appId);
            }
          }
        }

        // A list view with no bill form id falls back to the view's form id.
        if (billFormId == null) {
          billFormId = view.getFormShowParameter().getFormId();
        }
      }

      String dataCenterId = RequestContext.get().getAccountId();
      List<Long> userIds = new ArrayList(1);

      userIds.add(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));

      List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds, new String[] { "id", "eid", USERNAME, PICTUREFIELD, "name" }, null);

      // With no usable record id, the form id stands in as bizDataId, and the form id plus account
      // id are appended to authCode.
      if ((kd.bos.dataentity.utils.StringUtils.isEmpty(bizDataId)) || ("0".equals(bizDataId))) {
        bizDataId = billFormId;
        StringBuilder temp = new StringBuilder(bizDataId).append(dataCenterId);
        authCode.append(temp);
      }
      parseResult.put("bizDataId", bizDataId);
      parseResult.put("dataCenterId", dataCenterId);
      parseResult.put("oid", RequestContext.get().getUserOpenId());
      parseResult.put("appId", appId);
      // The current user's details overwrite the creator name stored under "username" earlier;
      // creatorName keeps the creator's name.
      if ((null != userInfoList) && (userInfoList.size() > 0)) {
        parseResult.put("userId", ((Map)userInfoList.get(0)).get("id"));
        parseResult.put("eid", ((Map)userInfoList.get(0)).get("eid"));

        OrmLocaleValue nameLocalVal = (OrmLocaleValue)((Map)userInfoList.get(0)).get("name");
        String name = (String)nameLocalVal.get("zh_CN");
        parseResult.put(USERNAME, name);

        String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
        parseResult.put(PICTUREFIELD, imageUrl);
      }

      // authCode is put in as the StringBuilder itself, not as a String.
      parseResult.put("authCode", authCode);
    }

    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    Map<String, Object> params = new HashMap();
    params.put(PAGE_ID, getView().getPageId());
    params.put("data", parseResult);
    proxy.addAction("showTeamWork", params);
  }

  /**
   * Sends the current tab's entity number and record id to the client's "showInsight" action. On
   * the main tab, or when no tab control exists, both values are null. Unlike team work, a pk of
   * "0" is passed through unchanged. The form to open comes from the "ai_insight_form" common
   * parameter, with "idi_float_layer" used when that parameter is absent.
   */
  private void showInsight()
  {
    Tab apptabs = (Tab) getView().getControl(SUBMAINTAB);
    Map<String, Object> params = new HashMap<>(8);
    Map<String, Object> result = new HashMap<>(8);
    String entityNumber = null;
    String bizDataId = null;
    if (apptabs != null) {
      String currentTab = apptabs.getCurrentTab();

      if (!APPMIANTAB.equals(currentTab)) {
        IFormView view = getView().getViewNoPlugin(currentTab);
        if (view == null) {
          return;
        }
        if ((view instanceof ListView)) {
          entityNumber = ((ListView)view).getBillFormId();
        } else {
          entityNumber = (String)view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
          if (entityNumber == null) {
            entityNumber = view.getFormShowParameter().getFormId();
          }
          Object pkId = null;
          try{
            pkId = view.getModel().getDataEntity().getPkValue();
          }catch (KDException e){
            logger.info("BizAppHomePlugin--showInsight getpkid error");
          }
          if(null != pkId){
            bizDataId = pkId.toString();
          }

        }
      }
    }
    result.put("entityNumber", entityNumber);
    result.put("bizDataId", bizDataId);

    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    params.put(PAGE_ID, getView().getPageId());
    params.put("data", result);
    Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
    Map<String, Object> sysParams = ParametersUtils.getCommonParameters(currentCenter);
    logger.info(String.valueOf(sysParams));
    String aiInsightForm = "idi_float_layer";
    if(sysParams != null && sysParams.get("ai_insight_form") != null){
      aiInsightForm = sysParams.get("ai_insight_form").toString();
    }
    params.put("formId", aiInsightForm);
    proxy.addAction("showInsight", params);
  }

  /**
   * Hides the panel before anything that could fail, so it closes even on error. It then stores
   * the user's flag as false together with the feature's last update time, and records a click
   * event whose clicked_content says which control closed the panel.
   */
  private void closeAppFeature(String clickName)
  {
    getView().setVisible(Boolean.FALSE, new String[] { APPFEATUREFLEXPANEL });
    try {
      String appId = (String)getView().getFormShowParameter().getCustomParam("appid");
      if (kd.bos.dataentity.utils.StringUtils.isEmpty(appId)) {
        appId = BizAppServiceHelp.getAppIdByFormNum(getView().getFormShowParameter().getFormConfig().getEntityTypeId());
      }
      AppInfo app = AppMetadataCache.getAppInfo(appId);
      String appNumber = app.getNumber();
      Long userID = Long.valueOf(RequestContext.get().getUserId());
      PortalAppFeaturesCache portalAppFeaturesCache = new PortalAppFeaturesCache();
      Date updateTime = portalAppFeaturesCache.getAppFeatureLastUpdateTime(appNumber);
      portalAppFeaturesCache.updateUserAppFeatureFlag(userID, appNumber, Boolean.FALSE, updateTime);
      Map<String,String> appFeature=portalAppFeaturesCache.getAppFeatrue(appNumber);
      String featureId=appFeature.get("id");
      Map<String, String> cusMap = new HashMap();
      cusMap.put("NewFeatures_id", featureId);
      cusMap.put("clicked_content", clickName);
      FormShowParameter showParameter = getView().getFormShowParameter();

      String formId = showParameter.getFormId();

      ThreadPools.executeOnce("newFeaturesClickDataCollect", () -> newFeaturesDataCollect("NewFeatures_click", appNumber, formId, cusMap));
    } catch (Exception e) {
      logger.info("关闭新特性特性面板异常:" + e.getMessage());
    }
  }

  /**
   * Returns the menu ids this user has saved for the given app, as a mutable list. The result is
   * never null: on a query failure it is empty and an error notification is shown.
   */
  private List<String> loadUserMarkedMenus(long userId, String appNum)
  {
    List<String> markedMenuList = new ArrayList();
    try {
      DynamicObject[] userMarkedMenus = BusinessDataServiceHelper.load("portal_usermarkedmenu", "menu", new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)), new QFilter("bizapp", "=", appNum) });

      if ((userMarkedMenus != null) && (userMarkedMenus.length > 0)) {
        for (DynamicObject userMarkedMenu : userMarkedMenus)
          markedMenuList.add(userMarkedMenu.getString("menu"));
      }
    }
    catch (Exception e) {
      logger.error("查询用户收藏菜单信息有误", e);
      getView().showErrorNotification(ResManager.loadKDString("查询用户收藏菜单信息有误", "BizAppHomePlugin_4", "bos-portal-plugin", new Object[0]));
    }
    return markedMenuList;
  }

  /**
   * Opens the page behind a clicked tree node, but only when this page's parent is the main portal
   * page; otherwise it shows a preview-only tip. Ids found among the Qing menus cached by
   * getQingMenuArray open that Qing menu's form. Other ids are looked up as app menus in the
   * metadata cache.
   */
  public void treeMenuClick(TreeNodeEvent evt) {
    try {
      String url = getView().getParentView().getFormShowParameter().getFormId();

      String mainPageFormId = CardUtils.getMainViewFormId(getView());

      if (!mainPageFormId.equals(url)) {
        getView().showTipNotification(ResManager.loadKDString("只可预览应用菜单信息", "BizAppHomePlugin_5", "bos-portal-plugin", new Object[0]));
        return;
      }

      String appID = (String)getView().getFormShowParameter().getCustomParam(APPID);

      String checkedNodeID = evt.getNodeId().toString();
      // "qingmenus" is written by getQingMenuArray during afterCreateNewData; a node counts as a
      // Qing menu only if its id is among the cached ids.
      JSONArray qingMenus = JSONArray.parseArray((String)getPageCache().get("qingmenus"));
      List<String> qingMenuIds = getQingMenuIds(qingMenus);
      if((qingMenuIds != null) && (qingMenuIds.size() > 0) && (qingMenuIds.contains(checkedNodeID))) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(qingMenus)) {
          for (int i = 0; i < qingMenus.size(); i++) {
            JSONObject qingObj = qingMenus.getJSONObject(i);
            String formNumber = qingObj.getString("formNumber");
            String qingMenuId = qingObj.getString("qingMenuId");
            String qingMenuName = qingObj.getString("qingMenuName");
            String formParams = qingObj.getString("formParams");
            // Skips entries without an id or with a different id, so only the matching Qing entry
            // is opened.
            if ((!kd.bos.dataentity.utils.StringUtils.isNotBlank(qingMenuId)) || (!checkedNodeID.equals(qingMenuId)))
              continue;
            if (kd.bos.dataentity.utils.StringUtils.isBlank(formNumber)) {
              getView().showTipNotification(ResManager.loadKDString("没有设置轻分析菜单对应的页面，请前往轻分析菜单管理中维护", "BizAppHomePlugin_8", "bos-portal-plugin", new Object[0]));
              return;
            }
            FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
            if (formConfig == null) {
              getView().showTipNotification(ResManager.loadKDString("没有找到轻分析动态编码为 ", "BizAppHomePlugin_6", "bos-portal-plugin", new Object[0]) + formNumber + ResManager.loadKDString(" 的动态表单，请前往轻分析动态表单管理中维护", "BizAppHomePlugin_7", "bos-portal-plugin", new Object[0]));
              return;
            }
            // Qing menus carry only a form number, name and raw parameter string, so the parameter
            // type, open type and permission item are passed as null.
            Map<String, Object> map = new HashMap();
            map.put("view", getView());
            map.put("formnumber", formNumber);
            map.put("parameter", formParams);
            map.put("menuname", qingMenuName);
            map.put("parametertype", null);
            map.put("openType", null);
            map.put("permItem", null);
            OpenPageUtils.openApp(appID, checkedNodeID, map, getView());
          }
        }
      }
      else
      {
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        if (menu == null) {
          getView().showTipNotification(ResManager.loadKDString("查询菜单信息失败", "BizAppHomePlugin_9", "bos-portal-plugin", new Object[0]));
          return;
        }
        String formId = menu.getFormId();
        if (!kd.bos.dataentity.utils.StringUtils.isBlank(formId)) {
          Map<String, Object> map = new HashMap();
          map.put("view", getView());
          map.put("formnumber", formId);
          map.put("parametertype", menu.getParamType());
          // Menu parameters are stored as JSON text and are parsed into an object before being
          // handed to OpenPageUtils.
          map.put("parameter", JSONArray.parseObject(menu.getParams()));
          map.put("menuname", menu.getName());
          map.put("openType", menu.getOpenType());
          map.put("permItem", menu.getPermission());
          OpenPageUtils.openApp(appID, checkedNodeID, map, getView());
        } else {
          getView().showTipNotification(ResManager.loadKDString("菜单未绑定对应的页面，请前往开发者门户菜单管理中设置。", "BizAppHomePlugin_10", "bos-portal-plugin", new Object[0]));
        }
      }
    } catch (KDException e) {
      String message = e.getMessage();
      logger.info(e.toString());
      getView().showMessage("菜单关联的表单数据异常，请联系管理员。" + message);
    } catch (Exception e) {
      logger.info(e.toString());
      getView().showMessage(ResManager.loadKDString("菜单关联的表单数据异常，请联系管理员。", "BizAppHomePlugin_17", "bos-portal-plugin", new Object[0]) + e.getMessage());
    }
  }

  /**
   * Collects the non-empty qingMenuId values in list order. The result is empty when the array is
   * blank.
   */
  private List<String> getQingMenuIds(JSONArray qingMenus)
  {
    List<String> qingMenuIds = new LinkedList();
    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(qingMenus)) {
      for (int i = 0; i < qingMenus.size(); i++) {
        JSONObject qingObj = qingMenus.getJSONObject(i);
        String qingMenuId = qingObj.getString("qingMenuId");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(qingMenuId)) {
          qingMenuIds.add(qingMenuId);
        }
      }
    }
    return qingMenuIds;
  }

  /**
   * Returns null when the "appid" custom parameter is missing or blank. Otherwise it returns
   * getAppItems' result, which is never null.
   */
  public JSONArray getMenuArray() {
    String appId = (String)getView().getFormShowParameter().getCustomParam(APPID);
    if ((appId == null) || ("".equals(appId.trim()))) {
      return null;
    }
    JSONArray menus = getAppItems(appId);
    return menus;
  }

  /**
   * The "appid" custom parameter holds the app number, and it is resolved to the app's internal id
   * before the Qing lookup. The fetched list is cached as JSON for treeMenuClick. Any failure,
   * including a missing class, returns null, and then the tree is built without Qing menus.
   */
  public JSONArray getQingMenuArray()
  {
    String appNumber = (String)getView().getFormShowParameter().getCustomParam(APPID);
    if ((appNumber == null) || ("".equals(appNumber.trim()))) {
      return null;
    }
    AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
    if ((appInfo == null) || (appInfo.getId() == null) || ("".equals(appInfo.getId())))
    {
      return null;
    }
    JSONArray qingMenus = null;
    try {
      String appId = appInfo.getId();
      logger.info("getQingMenuArray, appid = " + appId);
      // the Qing plugin is optional, so its menu utility is looked up reflectively
      Class qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.QingAppMenuUtil");
      String result = (String)MethodUtils.invokeStaticMethod(qingAppMenuUtil, "getAppQingMenu", appId);
      qingMenus = JSONArray.parseArray(result);
      logger.info("qingmenus：" + result);
      getPageCache().put("qingmenus", qingMenus.toJSONString());
    } catch (Exception ex) {
      logger.error("getQingMenuArray error.", ex);
      return null;
    }

    return qingMenus;
  }

  /**
   * Uses the "appid" custom parameter, falling back to the show parameter's app id, to look up
   * permissions and the app's root id. It then adds the built nodes to the navigation tree.
   */
  public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
    String appId = (String)getView().getFormShowParameter().getCustomParam(APPID);
    if ((appId == null) || ("".equals(appId.trim())))
    {
      appId = getView().getFormShowParameter().getAppId();
    }

    List<TreeMenuNode> nodeList = null;
    if (qingArray != null)
      nodeList = createTreeMenu(menuArray, qingArray, appId);
    else {
      nodeList = createTreeMenu(menuArray, null, appId);
    }
    TreeMenu navigationBar = (TreeMenu)getView().getControl(CONS_NAVIGATIONBAR);
    navigationBar.addNodes(nodeList);
  }

  /**
   * Turns the app's menu metadata into JSON objects with id, name, formid, imageUrl and parentId
   * for createTreeMenu. It returns an empty array when the app has no menus.
   */
  private JSONArray getAppItems(String bizAppID) {
    JSONArray appMenu = new JSONArray();
    List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(bizAppID);
    if (menus == null) {
      return appMenu;
    }

    AppParam param = new AppParam();
    param.setAppId("83bfebc800003dac");
    param.setOrgId(RequestContext.get().getOrgId());
    param.setViewType("15");

    // When knowledge_search is explicitly false, menus bound to "bas_appstarted" are left out.
    Object paramFlag = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");

    // Menus are hidden when their own id or their direct parent's id is on the combined hide list
    // of global hidden menus and the app's product blacklist.
    List hideMenuIdList = CardUtils.getHideMenus();
    List blackMenus = CardUtils.getProductBlackMenus(bizAppID);
    if ((blackMenus != null) && (!blackMenus.isEmpty())) {
      hideMenuIdList.addAll(blackMenus);
    }
    for (AppMenuInfo menu : menus) {
      String formId = menu.getFormId();
      String menuId = menu.getId();
      if ((hideMenuIdList.contains(menu.getId())) || (hideMenuIdList.contains(menu.getParentId())) || ((paramFlag != null) && (!Boolean.parseBoolean(paramFlag.toString())) && ("bas_appstarted".equals(formId))))
      {
        continue;
      }

      // Menus bound to "gated_launch_user" appear only for admin users in a gray environment. Any
      // error during the check hides the menu.
      if ("gated_launch_user".equals(formId)) {
        try {
          boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));

          if (!isAdmin) {
            continue;
          }
          Boolean isGray = LoginMCService.create().getGrayEnvironmentInfo();

          if (!isGray.booleanValue()) {
            continue;
          }
        }
        catch (Exception e)
        {
          logger.info(e.getMessage());
          continue;
        }

      }

      JSONObject obj = new JSONObject();
      obj.put("id", menuId);
      LocaleString localeName = menu.getName();

      // Menus with no name object are skipped entirely.
      if (localeName == null)
        continue;
      // The name falls back from the current locale to the default enabled language, then to
      // zh_CN.
      String menuName = localeName.getLocaleValue();
      if (kd.bos.dataentity.utils.StringUtils.isBlank(menuName)) {
        menuName = (String)localeName.get(getDefaultLang());
        if (kd.bos.dataentity.utils.StringUtils.isBlank(menuName)) {
          menuName = localeName.getLocaleValue_zh_CN();
        }
      }
      obj.put("name", menuName);

      obj.put("formid", formId);
      obj.put("imageUrl", menu.getNaviVector());

      obj.put("parentId", menu.getParentId());
      appMenu.add(obj);
    }
    return appMenu;
  }

  /**
   * Builds the tree one level at a time. Each call keeps the menus whose parent is in
   * parentMenuIds and adds Qing menus attached to those parents. It hangs the new children under
   * parentMenuList through DevportalUtil.buildNode, then recurses with the children as the next
   * parents. For example, root A, then B under A, then C under B: call one attaches B, call two
   * attaches C, and call three finds no children and stops.
   */
  private void getMenuTreeNode(JSONArray menus, JSONArray qingMenus, List<String> parentMenuIds, List<TreeMenuNode> parentMenuList, List<String> noPermMenuIds, boolean qingMenuExist)
  {
    List menuIdsList = new ArrayList();

    List menuNodesList = new ArrayList();

    ListIterator childrenMenu = menus.listIterator();
    while (childrenMenu.hasNext()) {
      JSONObject childMenu = (JSONObject)childrenMenu.next();
      String parentMenuId = childMenu.getString("parentId");
      String menuId = childMenu.getString("id");
      String menuName = childMenu.getString("name");
      String imageUrl = childMenu.getString("imageUrl");
      // Menus the user may not access, or whose direct parent is denied, are dropped here just as
      // in createTreeMenu.
      if ((noPermMenuIds.contains(menuId)) || (noPermMenuIds.contains(parentMenuId)) || (!parentMenuIds.contains(parentMenuId)))
        continue;
      menuNodesList.add(new TreeMenuNode(parentMenuId, menuId, menuName, imageUrl, imageUrl));

      menuIdsList.add(menuId);
    }

    if ((kd.bos.dataentity.utils.StringUtils.isNotBlank(qingMenus)) && (qingMenuExist)) {
      ListIterator subordinateQingMenus = qingMenus.listIterator();
      while (subordinateQingMenus.hasNext()) {
        JSONObject qingMenu = (JSONObject)subordinateQingMenus.next();
        String qingMenuId = qingMenu.getString("qingMenuId");
        String qingMenuName = qingMenu.getString("qingMenuName");
        String appMenuId = qingMenu.getString("appMenuId");
        String qingImgUrl = qingMenu.getString("imgUrl");
        // Qing menus are placed under an app menu only when that menu is in the current parent
        // level, and they are not filtered by the no-permission list.
        if (parentMenuIds.contains(appMenuId))
        {
          menuNodesList.add(new TreeMenuNode(appMenuId, qingMenuId, qingMenuName, qingImgUrl, qingImgUrl));

          menuIdsList.add(qingMenuId);
        }
      }
    }
    if (!menuIdsList.isEmpty()) {
      for (int i = 0; i < parentMenuList.size(); i++) {
        TreeMenuNode pNode = (TreeMenuNode)parentMenuList.get(i);
        DevportalUtil.buildNode(pNode, menuNodesList);
      }
      getMenuTreeNode(menus, qingMenus, menuIdsList, menuNodesList, noPermMenuIds, true);
    }
  }

  /**
   * Builds the root level of the navigation and then hands it to getMenuTreeNode for the deeper
   * levels. Root menus are those with a blank parent or the app's own id as parent. They are
   * removed from the passed-in menus array, so deeper levels scan only the rest. Qing menus with
   * no appMenuId also become roots and are removed from their array.
   */
  private List<TreeMenuNode> createTreeMenu(JSONArray menus, JSONArray qingMenus, String appId)
  {
    AppInfo app = AppMetadataCache.getAppInfo(appId);
    List noPermMenuIds = new ArrayList();
    // The user's denied menu ids for this app drive filtering at every level of the tree.
    noPermMenuIds.addAll(PermissionServiceHelper.getAllNoPermMenuIdsByAppId(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), app.getId()));

    logger.info("没有权限的菜单id为：" + noPermMenuIds.toString());
    List firMenuNodes = new ArrayList();
    List menuList = new ArrayList(10);
    LinkedList firMenuList = new LinkedList();

    ListIterator menuListIterator = menus.listIterator();
    TreeMenuNode helpMenuNode = null;
    String helpMenuNodeId = "";
    while (menuListIterator.hasNext()) {
      JSONObject menu = (JSONObject)menuListIterator.next();
      String parentMenuId = menu.getString("parentId");
      String menuId = menu.getString("id");
      String menuName = menu.getString("name");
      String imageUrl = menu.getString("imageUrl");
      if ((noPermMenuIds.contains(menuId)) || (noPermMenuIds.contains(parentMenuId))) {
        continue;
      }
      if ((kd.bos.dataentity.utils.StringUtils.isBlank(parentMenuId)) || (parentMenuId.equals(app.getId()))) {
        // The help menu, whose id ends in "#hpce", is held back here and appended after all other
        // roots.
        if (menuId.endsWith("#hpce")) {
          helpMenuNode = new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl);

          helpMenuNodeId = menuId;
        } else {
          firMenuNodes.add(new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl));

          firMenuList.add(menuId);
        }
        menuListIterator.remove();
      }

      // menuList records every permitted menu and Qing id at any level; it is saved in the page
      // cache as the set of showable menus.
      menuList.add(menuId);
    }
    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(qingMenus)) {
      ListIterator qingMenusListIterator = qingMenus.listIterator();
      while (qingMenusListIterator.hasNext()) {
        JSONObject qingObj = (JSONObject)qingMenusListIterator.next();
        String qingMenuId = qingObj.getString("qingMenuId");
        String qingMenuName = qingObj.getString("qingMenuName");
        String appMenuId = qingObj.getString("appMenuId");
        String imgUrl = qingObj.getString("imgUrl");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appMenuId)) {
          firMenuNodes.add(new TreeMenuNode("root", qingMenuId, qingMenuName, imgUrl, imgUrl));

          firMenuList.add(qingMenuId);
          qingMenusListIterator.remove();
        }
        menuList.add(qingMenuId);
      }
    }
    // Appending the help node after the Qing roots keeps it last in the root order.
    if ((helpMenuNode != null) && (kd.bos.dataentity.utils.StringUtils.isNotBlank(helpMenuNodeId))) {
      if (!firMenuNodes.contains(helpMenuNode))
        firMenuNodes.add(helpMenuNode);
      if (!firMenuList.contains(helpMenuNodeId)) {
        firMenuList.add(helpMenuNodeId);
      }
    }
    getMenuTreeNode(menus, qingMenus, firMenuList, firMenuNodes, noPermMenuIds, true);
    CardUtils.setCurShowableMenuList(getPageCache(), menuList);
    return firMenuNodes;
  }

  /**
   * Decrements the main page's "homepage_tabap_count" counter when this page closes, for example
   * from "3" to "2". Nothing happens if there is no main view or the counter was never set.
   */
  public void beforeClosed(BeforeClosedEvent e) {
    IFormView mainView = getView().getMainView();
    if (mainView != null) {
      IPageCache mainPageCahce = (IPageCache)mainView.getService(IPageCache.class);
      String homepage_tabap_count = mainPageCahce.get("homepage_tabap_count");
      if (homepage_tabap_count != null) {
        int count = Integer.parseInt(homepage_tabap_count);
        mainPageCahce.put("homepage_tabap_count", --count + "");
      }
    }
  }

  /**
   * Double clicks on tree nodes are ignored.
   */
  public void treeMenuDoubleClick(TreeNodeEvent evt)
  {
  }

  /**
   * The app page id is formed from the main page id followed by the app number, so removing the
   * main id leaves the number. For example, "abc" and "abcfi" give "fi", which is used to show
   * activity messages. Errors are only logged.
   */
  public void tabSelected(TabSelectEvent event)
  {
    try {
      String appPageId = getView().getPageId();
      IFormView mainFormView = getView().getMainView();
      if (mainFormView == null) {
        logger.info("BizAppHomePlugin--mainFormView is null");
        return;
      }
      String pageId = mainFormView.getPageId();

      if (appPageId.contains(pageId)) {
        String appNum = appPageId.replace(pageId, "");
        logger.info("BizAppHomePlugin--tabSelected, appNum:" + appNum);
        PortalMessageUtils.showActivityMessageAsync(pageId, appNum);
      }
    } catch (Exception e) {
      logger.error("showActivityMessageAsync error", e);
    }
  }

  /**
   * Delegates to the inherited knowledgeSearch.
   */
  private void getHelpInfo(String title)
  {
    knowledgeSearch();
  }

  /**
   * Supplies this page's view to the base class.
   */
  protected IFormView getCurrentView()
  {
    return getView();
  }

  /**
   * Returns an empty string on the main tab. It returns null when there is no tab control or the
   * tab's view is gone. Otherwise it returns the list's bill id, the "billFormId" custom
   * parameter, or the view's form id, in that order.
   */
  protected String getBillFormId() {
    String billFormId = null;
    Tab apptabs = (Tab)getView().getControl(SUBMAINTAB);
    if (apptabs != null) {
      String currentTab = apptabs.getCurrentTab();
      if (APPMIANTAB.equals(currentTab)) {
        billFormId = "";
      } else {
        IFormView view = getView().getViewNoPlugin(currentTab);
        if (view == null) {
          return billFormId;
        }
        if ((view instanceof ListView))
          billFormId = ((ListView)view).getBillFormId();
        else {
          billFormId = (String)view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
        }
        if (billFormId == null) {
          billFormId = view.getFormShowParameter().getFormId();
        }
      }
    }

    return billFormId;
  }

  /**
   * Sends the result to the client's "showHotQuestion" action, addressed to the sub-tab control on
   * this page.
   */
  protected void showHotQuestion(Object result, String entityUrl)
  {
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    Map o = new HashMap();
    o.put(PAGE_ID, getView().getPageId());
    o.put("data", result);
    o.put("key", "_submaintab_");
    proxy.addAction("showHotQuestion", o);
  }

  /**
   * Closes the server-side view of each closed tab, then tells the client to close the matching
   * windows by page id in one action.
   */
  public void tabClose(TabCloseEvent evt)
  {
    List<String> tabKeys = evt.getTabKeys();
    List<Map<String, String>> tabListClose = new ArrayList(10);

    for (String tabKey : tabKeys) {
      IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
      formView.close();
      HashMap arg = new HashMap();
      arg.put(PAGE_ID, tabKey);
      tabListClose.add(arg);
    }

    IClientViewProxy clientViewProxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    clientViewProxy.addAction("closeWindow", tabListClose);
  }

  /**
   * Returns the number of the first enabled language flagged as default, or zh_CN when none is
   * flagged.
   */
  private String getDefaultLang() {
    List<EnabledLang> langs = InteServiceHelper.getEnabledLang();
    for (EnabledLang el : langs) {
      if (el.getIsDefault()) {
        return el.getNumber();
      }
    }
    return Lang.zh_CN.toString();
  }

  /**
   * Opens the advanced settings form modally with empty custom parameters.
   */
  private void showAdvancesetting()
  {
    Map params = new HashMap(8);
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_advancesetting");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCustomParams(params);
    getView().showForm(fsp);
  }
}
