/*
 * Base form plugin for the portal main page. Subclasses supply the user-icon control key, the
 * new-or-old portal flag and the slide-bill setup. This class wires click, item, tab and search
 * listeners. When new data is created, it resolves the login organization, embeds the app list,
 * reopens pinned or brand-up apps, and schedules client callbacks for guides, data collection and
 * personal info. It also checks privacy statements, pushed messages and login-address notices.
 * Later actions reach click, itemClick, tabSelected, customEvent and the search handlers. These
 * open slide bills, modal forms and app or virtual tabs, store pinned apps and themes, and build
 * search results from menus and the knowledge service. State is shared through the page cache and
 * two distributed caches.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.parameter.ParameterService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.TimerElapsedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.yunzhijia.YZJSpecialUtils;
import kd.bos.notification.IconType;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.plugin.yzj.BaseYZJPlugin;
import kd.bos.portal.plugin.yzj.YZJContext;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.threads.ThreadPools;

/**
 * Abstract because the portal variants differ in three points: the key of the user-icon image
 * control, whether the new portal layout is in use, and how the slide bill is set up on the client
 * proxy. Much of the behaviour below branches on isNewPortal(), so a subclass's answer there
 * selects the guide flow, the logo action and whether the current app is recorded.
 */
public abstract class MainPageAbstract
  extends AbstractFormPlugin
  implements ClickListener, ItemClickListener, TabSelectListener, SearchEnterListener
{
  public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
  public static final String USERICONBRANDUP = "usericonbrandup";
  private static final String APPLICATION_MARKET = "application_market";
  public static final int TOP = 49;
  private static Log logger = LogFactory.getLog(MainPageAbstract.class);
  
  public static final String SUPERADMIN_DEFAULT_ICON = "/icons/pc/other/superAdministrators_38_38.png";
  
  public static final String VECTOR_ICON_SHANGLA = "kdfont kdfont-shangla";
  public static final String USER_CENTER_ICON = "/icons/pc/other/grzx_yhzx_24_24.png";
  
  private static final String BOS_MSG_PUSH = "bos_messagepushlayput";
  
  /**
   * Distributed cache shared across sessions. messagePushByRefreshNewDate reads pushed message
   * text and title from it under cluster+account keys, and newPortalDataCollectOneDay stores a
   * per-user flag in it that expires at the next midnight.
   */
  private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH", new DistributeCacheHAPolicy(true, true));
  
  /**
   * Distributed cache of login data. showLoginIpTipForm reads and then removes a per-account,
   * per-user "login_ip_tip" flag from it.
   */
  private static DistributeSessionlessCache loginCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_DATA", new DistributeCacheHAPolicy(true, true));
  
  private static final String MANAGE_CENTER = "manage_center";
  
  private static final String CONTACT = "contact";
  
  private static final String YZJMCAPPID = "manage";
  
  private static final String YZJCONTACTAPPID = "contact";
  public static final String KEY_YZJPORTAL = "yzjportal";
  public static final String KEY_TABPAGEAP = "tabpageap";
  public static final String KEY_APPBETA = "appbeta";
  public static final String KEY_TABPAGEMESSAGE = "tabpagemessage";
  public static final String KEY_SEARCHAP = "searchap";
  public static final String KEY_NLP_SEARCHING_CTRL = "nlp_searching_ctrl";
  public static final String KEY_AIS_WEB_XIAO_K = "ais_web_xiao_k";
  private static final String KEY_MANAGE_CENTER = "manage_center";
  private static final String KEY_CONTACT = "contact";
  private static final String KEY_APPLICATION_MARKET_ICON = "application_market_icon";
  private static final String KEY_MENULISTPANEL = "menulistpanel";
  private static final String KEY_LOGO = "logo";
  private static final String KEY_MYMARKSAPP = "mymarksapp";
  private static final String DEFAULT_ICONURL = "icons/pc/entrance/devops_khxx_48_48.png";
  
  /**
   * Returns the control key of the user avatar image; registerListener, setUserIcon and click all
   * look the control up by this key, and a click on it opens the personal slide bill.
   */
  public abstract String getUsericon();
  
  /**
   * Selects between the new and the old portal behaviour throughout this class: guides, logo
   * clicks, firstLogin handling, brand-up hiding and current-app recording all branch on it.
   */
  public abstract boolean isNewPortal();
  
  /**
   * Called from afterCreateNewData with the form's client view proxy, after the YZJ logic, org
   * switch and app list have run and before pinned apps are reopened.
   */
  public abstract void setSlideBill(IClientViewProxy proxy);
  
  /**
   * Hooks this plugin up as the listener for each portal control it handles. Every control is
   * fetched by key and registered only when present, so a form that lacks some of these controls
   * still loads. The keys registered here are the ones click, itemClick, tabSelected and search
   * switch on.
   */
  public void registerListener(EventObject e)
  {
    Image icon = (Image)getControl(getUsericon());
    if (icon != null) {
      icon.addClickListener(this);
    }
    Vector taskandmsg = (Vector)getControl("taskandmsg");
    if (taskandmsg != null) {
      taskandmsg.addClickListener(this);
    }
    Image iconBrandUp = (Image)getControl("usericonbrandup");
    if (iconBrandUp != null) {
      iconBrandUp.addClickListener(this);
    }
    Tab tab = (Tab)getControl("tabap");
    if (tab != null) {
      tab.addTabSelectListener(this);
    }
    Tab homepagetabap = (Tab)getControl("homepagetabap");
    if (homepagetabap != null)
    {
      // homepagetabap gets both listeners: tab selection drives tabSelected, and its click events
      // carry the pin/unpin parameters that userFixedApp reads.
      homepagetabap.addTabSelectListener(this);
      homepagetabap.addClickListener(this);
    }
    FloatMenu floatMenu = (FloatMenu)getControl("floatmenu");
    if (floatMenu != null) {
      floatMenu.addItemClickListener(this);
    }
    Image help = (Image)getControl("help");
    if (help != null) {
      help.addClickListener(this);
    }
    Search searchap = (Search)getControl("searchap");
    if (searchap != null)
    {
      // The search box reports both Enter (search / getComPlexSearchList) and item clicks on a
      // result (itemClick with a Search source).
      searchap.addEnterListener(this);
      searchap.addItemClickListener(this);
    }
    Vector vector = (Vector)getControl("menulisticon");
    if (vector != null) {
      vector.addClickListener(this);
    }
    // menulistpanel is registered by key through the base plugin helper rather than by fetching
    // the control; click handles it together with the logo.
    addClickListeners(new String[] { "menulistpanel" });
    
    Image logo = (Image)getControl("logo");
    if (logo != null) {
      logo.addClickListener(this);
    }
    Image applicationMarketLogo = (Image)getControl("application_market_icon");
    if (applicationMarketLogo != null) {
      applicationMarketLogo.addClickListener(this);
    }
    Vector amIcon = (Vector)getControl("application_market");
    if (amIcon != null) {
      amIcon.addClickListener(this);
    }
    Vector mcIcon = (Vector)getControl("manage_center");
    if (mcIcon != null) {
      mcIcon.addClickListener(this);
    }
    Vector contactIcon = (Vector)getControl("contact");
    if (contactIcon != null) {
      contactIcon.addClickListener(this);
    }
    Vector myMarksApp = (Vector)getControl("mymarksapp");
    if (myMarksApp != null) {
        myMarksApp.addClickListener(this);
    }
  }
  
  /**
   * Runs after data binding: toggles the flex panel for the YZJ setting, picks which search
   * control shows, queues the msgNotice client callback and fires the AI command hook, which
   * TimerElapsed also fires.
   */
  public void afterBindData(EventObject evt)
  {
    // flexpanelap is shown only when the YZJ special-edition setting is off.
    Boolean visible = Boolean.valueOf(!YZJSpecialEditionUtils.isOpenYunzhiJiaSetting());
    getView().setVisible(visible, new String[] { "flexpanelap" });
    
    setSearchControlVisible();
    
    // The client calls back with "msgNotice"; clientCallBack then runs showMsgNotice on a thread
    // pool so loading the notices does not hold up the page response.
    getView().addClientCallBack("msgNotice");
    
    excuteAICommand();
  }
  
  /**
   * True only when the new portal is enabled by parameter, the session holds no "tempnewportal"
   * attribute, and the user has not yet opened the new portal. A non-empty "tempnewportal"
   * attribute forces false even when the parameter enables the portal.
   */
  private boolean isSupportAndFirstOpenNewPortal()
  {
    boolean isSupport = ParameterService.enableNewPortal();
    if (StringUtils.isNotEmpty(SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(), "tempnewportal"))) {
      isSupport = false;
    }
    if (isSupport)
    {
      QFilter filter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
      DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config", new QFilter[] { filter });
      // A missing bos_user_params_config row counts as a first open, the same as a row whose
      // firstnewportal flag is false.
      return (dynamicObject == null) || (!dynamicObject.getBoolean("firstnewportal"));
    }
    return isSupport;
  }
  
  /**
   * Same first-open test as above but without the parameter and session checks; showNewPortalGuide
   * uses it because it already runs inside the new portal.
   */
  private boolean isFirstOpenNewPortal()
  {
    QFilter filter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config", new QFilter[] { filter });
    return (dynamicObject == null) || (!dynamicObject.getBoolean("firstnewportal"));
  }
  
  /**
   * Chooses between showing the embedded YZJ portal and hiding every YZJ-related control, based on
   * whether the YZJ portal is started.
   */
  private void executeYZJPortalLogic()
  {
    boolean startPortal = YZJSpecialEditionUtils.isStartPortal();
    if (startPortal)
    {
      initialYzjPortal();
      // isYzjAdmin returns false here, so manage_center stays hidden whenever the YZJ portal is
      // started.
      if (!isYzjAdmin()) {
        getView().setVisible(Boolean.FALSE, new String[] { "manage_center" });
      }
    }
    else
    {
      // With the YZJ portal off, its tab, the message tab and the manage-center and contact icons
      // are all hidden; openUserFixedApp likewise deletes pinned manage/contact entries in this
      // case.
      getView().setVisible(Boolean.FALSE, new String[] { "yzjportal" });
      getView().setVisible(Boolean.FALSE, new String[] { "tabpagemessage" });
      getView().setVisible(Boolean.FALSE, new String[] { "manage_center" });
      getView().setVisible(Boolean.FALSE, new String[] { "contact" });
    }
  }
  
  /**
   * Fills the YZJ portal tab: relabels tabpageap in the request language, hides the float menu
   * when the YZJ tab is current, and points the two iframes at the YZJ portal and message URLs.
   * The outcome picks which pair of flex panels is hidden: flexpanelap5/51 on success,
   * flexpanelap3/31 on any failure.
   */
  private void initialYzjPortal()
  {
    TabPage tabPage = (TabPage)getView().getControl("tabpageap");
    String local = RequestContext.get().getLang().name();
    tabPage.setText(new LocaleString(local, 
      ResManager.loadKDString("个人工作台", "MainPagePlugin_0", "bos-portal-plugin", new Object[0])));
    
    String currentTab = ((Tab)getView().getControl("tabap")).getCurrentTab();
    if ("yzjportal".equals(currentTab)) {
      getView().setVisible(Boolean.FALSE, new String[] { "floatmenu" });
    }
    IFrame iFrame = (IFrame)getControl("iframeportal");
    IFrame iFrameMessage = (IFrame)getControl("iframemessage");
    // The "initialized" page-cache flag makes the iframe sources be set only once per page, even
    // if this runs again.
    String initialized = getPageCache().get("initialized");
    try
    {
      String yzjUrl = BaseYZJPlugin.getYzjUrl("portal");
      String yzjMessageUrl = BaseYZJPlugin.getYzjUrl("xiaoxi");
      // Sources are set only when the portal URL is non-empty; the message URL is not checked
      // here, but the test below throws if either one is empty.
      if ((!"true".equalsIgnoreCase(initialized)) && (StringUtils.isNotEmpty(yzjUrl)))
      {
        iFrame.setSrc(yzjUrl);
        iFrameMessage.setSrc(yzjMessageUrl);
        getPageCache().put("initialized", "true");
      }
      // The KDException is thrown inside the same try, so it lands in the catch below and only
      // switches which panels are hidden instead of failing the page.
      if ((StringUtils.isEmpty(yzjUrl)) || (StringUtils.isEmpty(yzjMessageUrl))) {
        throw new KDException(ResManager.loadKDString("访问云之家失败， 1、请确认智能协同云参数配置是否正确； 2、请检查当前用户信息是否与云之家一致；", "MainPagePlugin_2", "bos-portal-plugin", new Object[0]));
      }
      getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap5", "flexpanelap51" });
    }
    catch (Exception e)
    {
      // Any failure, including URL lookup errors from getYzjUrl, is logged and leaves the error
      // panels visible by hiding the success panels' counterparts.
      logger.error(e);
      getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap3", "flexpanelap31" });
    }
  }
  
  private boolean isYzjAdmin()
  {
    return false;
  }
  
  private String getMessageUrl()
  {
    String tenantId = RequestContext.get().getTenantId();
    String accountId = RequestContext.get().getAccountId();
    Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
    String yzjMessageUrl = YZJSpecialUtils.getYZJMessageUrl(currentCenter);
    return yzjMessageUrl;
  }
  
  /**
   * Shows the plain search box instead of the NLP search control unless the page cache holds
   * "true" under has_nlp_searching_plugin. When the flag is "true" neither control's visibility is
   * touched here.
   */
  private void setSearchControlVisible()
  {
    boolean found = false;
    try
    {
      String hasNLPSearchingPlugin = getPageCache().get("has_nlp_searching_plugin");
      found = "true".equals(hasNLPSearchingPlugin);
    }
    catch (Exception e)
    {
      // A failure reading the page cache is logged and rethrown as a KDException carrying the same
      // message, so afterBindData stops at this point.
      logger.error("setSearchControlVisible.error", e);
      throw new KDException(e.getMessage());
    }
    if (!found)
    {
      getView().setVisible(Boolean.FALSE, new String[] { "nlp_searching_ctrl" });
      getView().setVisible(Boolean.TRUE, new String[] { "searchap" });
    }
  }
  
  /**
   * Builds the single-step guide shown on the old portal after the homepage guide is closed.
   * Chinese locales (zh_CN and zh_TW) keep talk2.png, and every other language gets ksyy.png as
   * the explain picture.
   */
  private Map<String, Object> getSingleHomepageGuideData()
  {
    String pictureUrl = "/images/pc/other/talk2.png";
    Lang lang = RequestContext.get().getLang();
    if ((!Lang.zh_CN.equals(lang)) && (!Lang.zh_TW.equals(lang))) {
      pictureUrl = "/images/pc/other/ksyy.png";
    }
    Map<String, Object> guideItem = getSingleGuideItemData(
      getView().getPageId(), "appbeta_homepagetab", "", 1, pictureUrl, 0, 0);
    
    return guideItem;
  }
  
  /**
   * Wraps one guide item under "guideItems" as a map rather than a list, unlike the multi-step
   * builders below that put a List there. The item holds pageId, key, extendPic, showPos,
   * explainPic and an offset map of top/left.
   */
  private Map<String, Object> getSingleGuideItemData(String pageId, String key, String extendPic, int showPos, String explainPic, int alltop, int allleft)
  {
    Map<String, Object> guideItemsData = new HashMap();
    
    Map<String, Object> guideItem = new HashMap();
    guideItem.put("pageId", pageId);
    guideItem.put("key", key);
    guideItem.put("extendPic", extendPic);
    guideItem.put("showPos", Integer.valueOf(showPos));
    guideItem.put("explainPic", explainPic);
    
    Map<String, Object> alloffset = new HashMap();
    alloffset.put("top", Integer.valueOf(alltop));
    alloffset.put("left", Integer.valueOf(allleft));
    guideItem.put("offset", alloffset);
    
    guideItemsData.put("guideItems", guideItem);
    return guideItemsData;
  }
  
  /**
   * Builds the nine-step new-portal guide as a list under "guideItems". Steps are numbered "1" to
   * "9" in the step field and are added in that order. Items built by getSampleGraphGuideItemData
   * also carry a sample picture with its width, height and position. The items anchored to this
   * form pass its page id, and each is keyed by the control it points at.
   */
  public static Map<String, Object> getNewPortalGuideData(IFormView formView)
  {
    Map<String, Object> guideItemsData = new HashMap();
    List<Map<String, Object>> guideItems = new ArrayList();
    
    // Step 1 points at flexpanelap6 with zero tip offset and an arrow offset of -6; like every
    // item built for the new portal, it is marked isNewGuide true.
    Map<String, Object> guideItemFirst = getGuideItemData("/images/pc/other/xsyd_yyzx_280_130.png", ResManager.loadKDString("应用中心", "MainPageNewPlugin_6", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("全新应用页，可打开最近使用的应用或收藏菜单。", "MainPageNewPlugin_7", "bos-portal-plugin", new Object[0]), "1", 0, 0, formView.getPageId(), "flexpanelap6", 1, "", 0, 0, -6, true);
    
    guideItems.add(guideItemFirst);
    
    Map<String, Object> guideItemSecond = getSampleGraphGuideItemData(null, ResManager.loadKDString("右键操作", "MainPageNewPlugin_8", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("应用中心右键操作，更方便。", "MainPageNewPlugin_9", "bos-portal-plugin", new Object[0]), "2", 310, 260, formView.getPageId(), "mymarksapp", 3, "", 0, 0, 8, 916, 1052, "/images/pc/other/xsyd_yyyj_916_1052.png", -13, 35, true);
    
    guideItems.add(guideItemSecond);
    
    Map<String, Object> guideItemThird = getSampleGraphGuideItemData(null, ResManager.loadKDString("应用搜索", "MainPageNewPlugin_10", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("在应用中心任意位置，可直接通过输入关键词触发搜索。", "MainPageNewPlugin_11", "bos-portal-plugin", new Object[0]), "3", 341, 784, formView.getPageId(), "mymarksapp", 1, "", 0, 0, -8, 916, 1052, "/images/pc/other/xsyd_ss_916_1052.png", -13, 35, true);
    
    guideItems.add(guideItemThird);
    
    // Step 4 anchors to logoflexpanel with an empty icon and the literal title "LOGO" instead of a
    // localized resource.
    Map<String, Object> guideItemFour = getGuideItemData("", "LOGO", ResManager.loadKDString("点击回到首页。", "MainPageNewPlugin_12", "bos-portal-plugin", new Object[0]), "4", 0, 0, formView.getPageId(), "logoflexpanel", 1, "", 0, 0, 0, true);
    
    guideItems.add(guideItemFour);
    
    Map<String, Object> guideItemFive = getSampleGraphGuideItemData("/images/pc/other/xsyd_yq_280_130.png", ResManager.loadKDString("导航页签", "MainPageNewPlugin_13", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("全新导航减少空间占用，更好的收纳页签。", "MainPageNewPlugin_14", "bos-portal-plugin", new Object[0]), "5", 0, 8, formView.getPageId(), "homepagetabap", 1, "", 0, 0, -8, 965, 52, "/images/pc/other/xsyd_dhyq_954_50.png", 8, 0, true);
    
    guideItems.add(guideItemFive);
    
    Map<String, Object> guideItemSix = getSampleGraphGuideItemData("", ResManager.loadKDString("已打开应用", "MainPageNewPlugin_15", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("通过下拉快速切换或关闭已打开的应用。", "MainPageNewPlugin_16", "bos-portal-plugin", new Object[0]), "6", 34, 134, formView.getPageId(), "xsydflex", 3, "", 0, 0, 8, 127, 197, "/images/pc/other/xsyd_dkyy_130_193.png", 8, -23, true);
    
    guideItems.add(guideItemSix);
    
    // Step 7 is the only sample graph drawn without hideBorder, so its border stays visible.
    Map<String, Object> guideItemSeven = getSampleGraphGuideItemData("", ResManager.loadKDString("应用首页", "MainPageNewPlugin_17", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("点击可跳转到应用首页。", "MainPageNewPlugin_18", "bos-portal-plugin", new Object[0]), "7", 7, 0, formView.getPageId(), "homepagetabap", 1, "", 0, 0, -8, 84, 54, "/images/pc/other/xsyd_yysy_80_48.png", 0, 0, false);
    
    guideItems.add(guideItemSeven);
    
    // Step 8 shifts its tip 284 pixels to the left (tipleft -284) and offsets the arrow by 265 so
    // the arrow still points at the taskandmsg control.
    Map<String, Object> guideItemEight = getGuideItemData("/images/pc/other/xsyd_xx_280_130.png", ResManager.loadKDString("消息", "MainPageNewPlugin_19", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("独立的通知消息，待办任务和消息不会错过。", "MainPageNewPlugin_20", "bos-portal-plugin", new Object[0]), "8", 5, -284, formView.getPageId(), "taskandmsg", 1, "", 0, 0, 265, true);
    
    guideItems.add(guideItemEight);
    
    // Step 9 uses showPos 2 and an overall top offset of 300 for the sidebar panel.
    Map<String, Object> guideItemNine = getGuideItemData("/images/pc/other/xsyd_ycbl_280_130.png", ResManager.loadKDString("侧边栏", "MainPageNewPlugin_21", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("全新右侧边栏，更大容量，收放自如。", "MainPageNewPlugin_22", "bos-portal-plugin", new Object[0]), "9", 0, 0, formView.getPageId(), "homepagesidebarap", 2, "", 300, 0, 215, true);
    
    guideItems.add(guideItemNine);
    
    guideItemsData.put("guideItems", guideItems);
    
    return guideItemsData;
  }
  
  /**
   * Builds a new-portal guide item through getGuideItemData with isNewGuide forced to true, then
   * attaches a "sampleGraph" map of width, height, img, left, top and hideBorder. For step 2, for
   * example, the graph is 916 by 1052, placed at left -13 and top 35.
   */
  public static Map<String, Object> getSampleGraphGuideItemData(String icourl, String title, String content, String step, int tiptop, int tipleft, String pageId, String key, int showPos, String extendPic, int alltop, int allleft, int arrowOffset, int graphWidth, int graphHeight, String graphImg, int graphLeft, int graphTop, boolean hideBorder)
  {
    Map<String, Object> guideItem = getGuideItemData(icourl, title, content, step, tiptop, tipleft, pageId, key, showPos, extendPic, alltop, allleft, arrowOffset, true);
    Map<String, Object> sampleGraph = new HashMap();
    sampleGraph.put("width", Integer.valueOf(graphWidth));
    sampleGraph.put("height", Integer.valueOf(graphHeight));
    sampleGraph.put("img", graphImg);
    sampleGraph.put("left", Integer.valueOf(graphLeft));
    sampleGraph.put("top", Integer.valueOf(graphTop));
    sampleGraph.put("hideBorder", Boolean.valueOf(hideBorder));
    guideItem.put("sampleGraph", sampleGraph);
    return guideItem;
  }
  
  /**
   * Builds the six-step old-portal homepage guide shown on a user's first login. Each item's
   * content joins two or three localized lines with line breaks. Items are built with the
   * 13-argument overload, so isNewGuide is false for all of them.
   */
  public static Map<String, Object> getHomepageGuideData(IFormView formView)
  {
    Map<String, Object> guideItemsData = new HashMap();
    List<Map<String, Object>> guideItems = new ArrayList();
    
    // Step 1 points at the "usericon" key, not getUsericon(), and offsets the whole item by
    // -15/-324 with an arrow offset of 324.
    Map<String, Object> guideItem = getGuideItemData("/images/pc/emotion/emotional_personal_center_100_100.png", ResManager.loadKDString("个人中心", "MainPagePlugin_3", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("个人通知、切换皮肤、切换组织", "MainPagePlugin_4", "bos-portal-plugin", new Object[0]) + "\r\n" + ResManager.loadKDString("体验更加人性化的个人中心", "MainPagePlugin_5", "bos-portal-plugin", new Object[0]), "1", 14, -25, formView.getPageId(), "usericon", 1, "", -15, -324, 324);
    
    guideItems.add(guideItem);
    
    Map<String, Object> guideItemSecond = getGuideItemData("/images/pc/emotion/emotional_layout_100_100.png", ResManager.loadKDString("个性化布局", "MainPagePlugin_6", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("添加卡片、灵活布局", "MainPagePlugin_7", "bos-portal-plugin", new Object[0]) + "\r\n" + ResManager.loadKDString("打造属于你自己的个性化首页", "MainPagePlugin_8", "bos-portal-plugin", new Object[0]), "2", 15, 0, formView.getPageId(), "adjustlayout", 2, "", -15, 0, -8);
    
    guideItems.add(guideItemSecond);
    
    // Steps 3 to 6 pass an empty pageId, so they are anchored only by their control keys rather
    // than to this form's page.
    Map<String, Object> guideItemThird = getGuideItemData("/images/pc/emotion/emotional_cloud_100_100.png", ResManager.loadKDString("云之家沟通", "MainPagePlugin_9", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("云之家即时IM", "MainPagePlugin_10", "bos-portal-plugin", new Object[0]) + "\r\n" + ResManager.loadKDString("随时随地与同事发起沟通", "MainPagePlugin_11", "bos-portal-plugin", new Object[0]), "3", -147, 0, "", "yunzhijia", 2, "", 15, 0, 110);
    
    guideItems.add(guideItemThird);
    
    Map<String, Object> guideItemFourth = getGuideItemData("/images/pc/emotion/krobot_100_100.png", ResManager.loadKDString("小K智能助理", "MainPagePlugin_12", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("语音助理，时刻待命", "MainPagePlugin_13", "bos-portal-plugin", new Object[0]) + "\r\n" + ResManager.loadKDString("准备好助你一臂之力", "MainPagePlugin_14", "bos-portal-plugin", new Object[0]), "4", -173, 0, "", "xiaok", 2, "", 0, 0, 150);
    
    guideItems.add(guideItemFourth);
    
    Map<String, Object> guideItemFifth = getGuideItemData("/images/pc/emotion/emotional_feedback_100_100.png", ResManager.loadKDString("体验评价", "MainPagePlugin_15", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("用户的满意是我们前进的动力", "MainPagePlugin_16", "bos-portal-plugin", new Object[0]) + "\r\n" + ResManager.loadKDString("随时期待听到你最真实的评价", "MainPagePlugin_17", "bos-portal-plugin", new Object[0]), "5", -215, 0, "", "feedback", 2, "", 0, 0, 190);
    
    guideItems.add(guideItemFifth);
    
    Map<String, Object> guideItemSixth = getGuideItemData("/icons/pc/application/xscgrh_48_48.png", ResManager.loadKDString("张明个人号", "MainPagePlugin_18", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("感谢您选择示例公司的产品，所有服务入口", "MainPagePlugin_19", "bos-portal-plugin", new Object[0]) + "\n" + ResManager.loadKDString("已统一到张明个人号，如果您有任何建议", "MainPagePlugin_20", "bos-portal-plugin", new Object[0]) + "\n" + ResManager.loadKDString("（不限于产品和服务），欢迎与我们交流！", "MainPagePlugin_21", "bos-portal-plugin", new Object[0]), "6", -215, 0, "", "robertnumber", 2, "", 0, 0, 190);
    
    guideItems.add(guideItemSixth);
    
    guideItemsData.put("guideItems", guideItems);
    
    return guideItemsData;
  }
  
  /**
   * Old-portal overload: delegates with isNewPortal false, so the client receives isNewGuide
   * false.
   */
  private static Map<String, Object> getGuideItemData(String icourl, String title, String content, String step, int tiptop, int tipleft, String pageId, String key, int showPos, String extendPic, int alltop, int allleft, int arrowOffset)
  {
    return getGuideItemData(icourl, title, content, step, tiptop, tipleft, pageId, key, showPos, extendPic, alltop, allleft, arrowOffset, false);
  }
  
  /**
   * Assembles one guide item. The "tip" map holds the icon, title, content, step, a top/left
   * offset and the arrow offset. The outer map holds pageId, key, showPos, extendPic, isNewGuide
   * and a separate overall top/left "offset". The two offsets are distinct: for step 1 of the
   * homepage guide the tip sits at 14/-25 while the item as a whole is shifted -15/-324.
   */
  private static Map<String, Object> getGuideItemData(String icourl, String title, String content, String step, int tiptop, int tipleft, String pageId, String key, int showPos, String extendPic, int alltop, int allleft, int arrowOffset, boolean isNewPortal)
  {
    Map<String, Object> guideItem = new HashMap();
    Map<String, Object> tip = new HashMap();
    tip.put("icourl", icourl);
    tip.put("title", title);
    tip.put("content", content);
    tip.put("step", step);
    Map<String, Object> offset = new HashMap();
    offset.put("top", Integer.valueOf(tiptop));
    offset.put("left", Integer.valueOf(tipleft));
    tip.put("offset", offset);
    tip.put("arrowOffset", Integer.valueOf(arrowOffset));
    guideItem.put("tip", tip);
    guideItem.put("pageId", pageId);
    guideItem.put("key", key);
    guideItem.put("showPos", Integer.valueOf(showPos));
    guideItem.put("extendPic", extendPic);
    guideItem.put("isNewGuide", Boolean.valueOf(isNewPortal));
    
    Map<String, Object> alloffset = new HashMap();
    alloffset.put("top", Integer.valueOf(alltop));
    alloffset.put("left", Integer.valueOf(allleft));
    guideItem.put("offset", alloffset);
    
    return guideItem;
  }
  
  /**
   * Dispatches named client callbacks queued by afterBindData and afterCreateNewData. Names other
   * than those listed are ignored, and "firstLogin" is ignored whenever the new portal is active.
   */
  public void clientCallBack(ClientCallBackEvent e)
  {
    if ("personalInfo".equals(e.getName()))
    {
      showUserInfo();
    }
    else if ("myappsInfo".equals(e.getName()))
    {
      showBizAppPage();
    }
    else if ("msgNotice".equals(e.getName()))
    {
      // executeOnce runs showMsgNotice on a pool thread under the given task name, so the callback
      // returns at once.
      ThreadPools.executeOnce("MainPageAbstract--showMsgNotice", this::showMsgNotice);
    }
    else if ((!isNewPortal()) && ("firstLogin".equals(e.getName())))
    {
      firstLoginTip();
    }
    else if ("showNewPortalGuide".equals(e.getName()))
    {
      showNewPortalGuide();
    }
    else if ("newPortalDataCollectOneDay".equals(e.getName()))
    {
      newPortalDataCollectOneDay();
    }
  }
  
  /**
   * Opens the start dialog of the new-portal guide only on the user's first open; isStart true
   * marks it as the opening dialog, while customEvent's closeGuide opens the closing one with
   * false.
   */
  private void showNewPortalGuide()
  {
    if (isFirstOpenNewPortal()) {
      showGuideForm(ResManager.loadKDString("新门户使用指引", "MainPageNewPlugin_2", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("欢迎来到星瀚，本次改版对整体框架进行了全新设计，为了帮助您更快适应新版本，让我带领您开始本次体验之旅吧！", "MainPageNewPlugin_3", "bos-portal-plugin", new Object[0]), "/images/pc/other/xsyd_ks_368_96.png", Boolean.valueOf(true));
    }
  }
  
  /**
   * Opens bos_newportal_guide as a modal without title bar or close button and passes title,
   * content, imageUrl and isStart as custom params, so the dialog can only be left through its own
   * controls.
   */
  private void showGuideForm(String title, String content, String imageUrl, Boolean isStart)
  {
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_newportal_guide");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setShowTitle(false);
    fsp.setShowClose(false);
    
    Map<String, Object> customMap = new HashMap();
    customMap.put("title", title);
    customMap.put("content", content);
    customMap.put("imageUrl", imageUrl);
    customMap.put("isStart", isStart);
    
    fsp.setCustomParams(customMap);
    
    getView().showForm(fsp);
  }
  
  /**
   * Opens the bos_newportal_tips modal, also without title or close button; firstLoginTip shows it
   * instead of the homepage guide when the new portal is available and not yet opened.
   */
  private void showNewPortalTip()
  {
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_newportal_tips");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setShowTitle(false);
    fsp.setShowClose(false);
    getView().showForm(fsp);
  }
  
  /**
   * Asks the permission service for privacy statements the current user still has to sign for this
   * form in the request language. When any exist, they are serialized to JSON into the "data"
   * param of a modal privacystmtsignpage. An empty or null map shows nothing.
   */
  private void privacystmtSearch()
  {
    String formid = getView().getFormShowParameter().getFormId();
    RequestContext context = RequestContext.get();
    String locale = context.getLang().name();
    Long userId = Long.valueOf(Long.parseLong(context.getUserId()));
    PermissionServiceImpl permissionServiceImpl = new PermissionServiceImpl();
    Map<String, String> userPrivacyStmt = permissionServiceImpl.getUserPrivacyStmt(formid, locale, userId);
    if (!CollectionUtils.isEmpty(userPrivacyStmt))
    {
      FormShowParameter fsp = new FormShowParameter();
      fsp.setFormId("privacystmtsignpage");
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      fsp.setCustomParam("data", SerializationUtils.toJsonString(userPrivacyStmt));
      try
      {
        // setShowClose is looked up by reflection, so a FormShowParameter without that method only
        // logs an error and the form still opens, with its close button.
        Method method = fsp.getClass().getMethod("setShowClose", new Class[] { Boolean.TYPE });
        if (method != null) {
          method.invoke(fsp, new Object[] { Boolean.valueOf(false) });
        }
      }
      catch (Exception e)
      {
        logger.error("noSuchMethod setShowClose");
      }
      getView().showForm(fsp);
    }
  }
  
  /**
   * Sends the login notice messages for the current user through the message center and logs the
   * result as JSON, then asks for activity messages for the root page with a null app, meaning no
   * particular app is selected.
   */
  private void showMsgNotice()
  {
    String userIdStr = RequestContext.get().getUserId();
    long userId = Long.parseLong(userIdStr);
    Map<String, Object> msgData = MessageCenterServiceHelper.sendNoticeMessageByLoginUser(userId);
    
    logger.info("MainPagePlugin--showMsgNotice--" + SerializationUtils.toJsonString(msgData));
    
    String rootPageId = getView().getPageId();
    PortalMessageUtils.showActivityMessageAsync(rootPageId, null);
  }
  
  /**
   * Main startup sequence. The YZJ portal setup, org switch and app list run first, then the
   * subclass sets the slide bill. The old portal reopens pinned or brand-up apps and queues
   * firstLogin. The new portal queues its guide and the daily data collection. Afterwards the
   * avatar is set, the personalInfo callback is queued, privacy statements and pushed messages are
   * checked, the login IP notice is sent on another thread, and brand-up hiding and tooltips are
   * applied.
   */
  public void afterCreateNewData(EventObject e)
  {
    executeYZJPortalLogic();
    
    switchOrgByLoginOrgNumber();
    
    showBizAppPage();
    
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    setSlideBill(proxy);
    if (!isNewPortal())
    {
      // Pinned apps are reopened only when this view is the main page. A valid brand-up appNumber
      // in the URL opens that bundle instead of the user's own pinned apps.
      if (CardUtils.isMainPage(getView()))
      {
        String userId = RequestContext.get().getUserId();
        
        String redirectAppNumberInUrl = (String)getView().getFormShowParameter().getCustomParam("appNumber");
        if ((StringUtils.isNotEmpty(redirectAppNumberInUrl)) && (BrandUpEnum.getAppNumbers(redirectAppNumberInUrl) != null)) {
          openUserBrandUpFixedApp(redirectAppNumberInUrl);
        } else {
          openUserFixedApp(userId);
        }
      }
      RequestContext.get().getUserId();
      getView().addClientCallBack("firstLogin", Integer.valueOf(100));
    }
    else
    {
      getView().addClientCallBack("showNewPortalGuide", Integer.valueOf(100));
      
      getView().addClientCallBack("newPortalDataCollectOneDay", Integer.valueOf(5000));
    }
    setUserIcon();
    getView().addClientCallBack("personalInfo", Integer.valueOf(2000));

    privacystmtSearch();
    
    messagePushByRefreshNewDate();
    try
    {
      // The login-address check runs on a pool thread with the current user id; an exception while
      // submitting it is logged so startup continues.
      ThreadPools.executeOnce("MainPageAbstract--showLoginIpTipForm", () -> showLoginIpTipForm(RequestContext.get().getCurrUserId()));
    }
    catch (Exception e1)
    {
      logger.error(e1);
    }
    // The brand-up avatar is hidden first; brandUpHideControl shows it again only for a brand-up
    // main page on the old portal.
    getView().setVisible(Boolean.FALSE, new String[] { "usericonbrandup" });
    brandUpHideControl();
    setTooltips();
  }
  
  /**
   * Sets the localized hover titles of the message and contact controls by updating their control
   * metadata rather than their values.
   */
  private void setTooltips()
  {
    Map<String, Object> msgMap = new HashMap();
    msgMap.put("title", ResManager.loadKDString("消息列表", "MainPageNewPlugin_0", "bos-portal-plugin", new Object[0]));
    getView().updateControlMetadata("taskandmsg", msgMap);
    
    Map<String, Object> contactMap = new HashMap();
    contactMap.put("title", ResManager.loadKDString("通讯录", "MainPageNewPlugin_1", "bos-portal-plugin", new Object[0]));
    getView().updateControlMetadata("contact", contactMap);
  }
  
  /**
   * Loads the current user's avatar path and sets it on the subclass's user icon. The control is
   * not null-checked here, unlike in registerListener.
   */
  private void setUserIcon()
  {
    Image icon = (Image)getControl(getUsericon());
    String imgURL = ImageUtil.getCurrentUserAvatarPath(true);
    icon.setUrl(imgURL);
  }
  
  /**
   * Returns the configured main tab key (public parameter mainpage_tab_key) when it names an
   * existing item of homepagetabap, and "tabpageap" in every other case. A blank parameter, a
   * missing tab, a tab with no items, an unmatched key and any exception all fall back. For
   * example, a parameter of "tabpageX" with homepagetabap items {tabpageap, yzjportal} yields
   * "tabpageap".
   */
  public String getMainPageTabKey()
  {
    try
    {
      Object tabKey = SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
      Tab tab = (Tab)getView().getControl("homepagetabap");
      if ((StringUtils.isNotBlank(tabKey)) && (tab != null))
      {
        if ((CollectionUtils.isEmpty(tab.getItems())) || 
          (!tab.getItems().stream().anyMatch(item -> item.getKey().equals(tabKey.toString())))) {
          return "tabpageap";
        }
        return tabKey.toString();
      }
      return "tabpageap";
    }
    catch (Exception e2)
    {
      logger.error(e2.getMessage());
    }
    return "tabpageap";
  }
  
  /**
   * Old-portal first-login handling. If the new portal is available and not yet opened, the
   * new-portal tip is shown. Otherwise the homepage guide is sent to the client, but only on the
   * user's first login.
   */
  private void firstLoginTip()
  {
    boolean isFirstOpenNewPortal = isSupportAndFirstOpenNewPortal();
    if (isFirstOpenNewPortal)
    {
      showNewPortalTip();
    }
    else
    {
      long userId = RequestContext.get().getCurrUserId();
      IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
      Boolean isFirstLogin = UserServiceHelper.isFirstLogin(userId);
      if (isFirstLogin.booleanValue())
      {
        // The first-login flag is updated before the guide is queued, so the guide appears once
        // even if the page reloads.
        UserServiceHelper.updateFirstLoginFlag(Long.valueOf(userId));
        Map<String, Object> guideItems = getHomepageGuideData(getView());
        proxy.addAction("showGuide", guideItems);
      }
    }
  }
  
  /**
   * Applies the brand-up layout when the page was opened with a known brand-up appNumber on the
   * old portal. Portal tabs, search controls, the YZJ icons, the market icons and the menu list
   * are hidden. The logo gets a right margin, and the plain avatar is swapped for the brand-up
   * avatar.
   */
  private void brandUpHideControl()
  {
    if ((isBrandUp()) && (!isNewPortal()))
    {
      getView().setVisible(Boolean.FALSE, new String[] { "yzjportal" });
      getView().setVisible(Boolean.FALSE, new String[] { "tabpageap" });
      getView().setVisible(Boolean.FALSE, new String[] { "appbeta" });
      getView().setVisible(Boolean.FALSE, new String[] { "tabpagemessage" });
      getView().setVisible(Boolean.FALSE, new String[] { "nlp_searching_ctrl" });
      getView().setVisible(Boolean.FALSE, new String[] { "ais_web_xiao_k" });
      getView().setVisible(Boolean.FALSE, new String[] { "manage_center" });
      getView().setVisible(Boolean.FALSE, new String[] { "contact" });
      getView().setVisible(Boolean.FALSE, new String[] { "application_market_icon" });
      getView().setVisible(Boolean.FALSE, new String[] { "application_market" });
      getView().setVisible(Boolean.FALSE, new String[] { "menulistpanel" });
      
      // The search box is hidden through its "vi" metadata property instead of setVisible.
      Map<String, Object> prop = new HashMap(1);
      prop.put("vi", Boolean.FALSE);
      getView().updateControlMetadata("searchap", prop);
      
      // Builds the style patch {"s":{"m":{"r":"20px"}}}, giving the logo a 20px right margin once
      // the controls beside it are hidden.
      JSONObject style = new JSONObject();
      JSONObject margin = new JSONObject();
      margin.put("r", "20px");
      style.put("m", margin);
      Map<String, Object> propMargin = new HashMap(1);
      propMargin.put("s", style);
      getView().updateControlMetadata("logo", propMargin);
      
      getView().setVisible(Boolean.FALSE, new String[] { "usericon" });
      getView().setVisible(Boolean.TRUE, new String[] { "usericonbrandup" });
      Image icon = (Image)getControl("usericonbrandup");
      String imgURL = ImageUtil.getCurrentUserAvatarPath(true);
      icon.setUrl(imgURL);
    }
  }
  
  /**
   * Sends a login-address notice to the user when the login cache holds a flag for this account
   * and user. The key is built by conbineKey: for account "A1" and user "42" it is
   * "login_ip_tip-A142". The notice carries a detail button handled by
   * kd.bos.portal.plugin.LoginIpMessagePlugin.
   */
  private void showLoginIpTipForm(Long userId)
  {
    StringBuilder loginCacheKey = new StringBuilder(RequestContext.get().getAccountId()).append(RequestContext.get().getUserId());
    String tipFlag = (String)loginCache.get(conbineKey("login_ip_tip", loginCacheKey.toString()));
    getView();
    if (kd.bos.util.StringUtils.isNotEmpty(tipFlag))
    {
      NotificationBody notificationBody = new NotificationBody();
      notificationBody.setAppId("bos");
      notificationBody.setTitle(ResManager.loadKDString("登录提示", "MainPagePlugin_50", "bos-portal-plugin", new Object[0]));
      notificationBody.setNotificationId("1");
      notificationBody.setContent(ResManager.loadKDString("客户端登录地址发生改变，为了保障登录安全，请确保本人操作。", "MainPagePlugin_51", "bos-portal-plugin", new Object[0]));
      notificationBody.setIconType(IconType.Info.toString());
      NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
      detailButton.setKey("detail");
      detailButton.setText(ResManager.loadKDString("查询我的登录历史", "MainPagePlugin_52", "bos-portal-plugin", new Object[0]));
      notificationBody.addButtonInfo(detailButton);
      notificationBody.setClickClassName("kd.bos.portal.plugin.LoginIpMessagePlugin");
      
      NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
      notificationFormInfo.setNotification(notificationBody);
      NotificationServiceHelper.sendNotification(Collections.singletonList(userId.toString()), notificationFormInfo);
    }
    // The flag is removed whether or not it was present, so the notice is sent at most once per
    // flag.
    loginCache.remove(conbineKey("login_ip_tip", loginCacheKey.toString()));
  }
  
  /**
   * Reopens the user's pinned apps in sortcode order and then marks their tabs as fixed on
   * homepagetabap. The tab list is built only from apps that pass the filters below. An app that
   * cannot be opened has its pin record deleted and gets no tab entry. No records means nothing is
   * opened and the tab is left untouched.
   */
  private void openUserFixedApp(String userIdStr)
  {
    // A non-numeric user id falls back to 0, so the query then finds no pin records.
    Long userId = Long.valueOf(0L);
    if (kd.bos.util.StringUtils.isNumeric(userIdStr)) {
      userId = Long.valueOf(Long.parseLong(userIdStr));
    }
    QFilter filter = new QFilter("user", "=", userId);
    DynamicObject[] userFixedApps = BusinessDataServiceHelper.load("bos_portal_userfixedapp", "bizapp", new QFilter[] { filter }, "sortcode asc");
    if ((userFixedApps == null) || (userFixedApps.length == 0)) {
      return;
    }
    List<Map<String, Object>> resultMaps = new ArrayList();
    Map<String, Object> map = null;
    String mainpageId = getView().getPageId();
    Set<String> hasPerAppNumbers = null;
    // If loading the permitted app numbers fails, the set stays null and the filter below lets
    // every app through.
    try
    {
      PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, getView());
      hasPerAppNumbers = portalUtil.getUserHasPerAppNumbers();
    }
    catch (Exception exception)
    {
      logger.info("获取有权限应用异常，原因：", exception.getMessage());
    }
    for (DynamicObject userFixedApp : userFixedApps)
    {
      String appNum = userFixedApp.getString("bizapp");
      // Brand-up apps are always skipped. A null or empty permission set lets every other app
      // through, while a non-empty one keeps only the apps it contains.
      if (((BrandUpEnum.getAllAppNumbers() == null) || (!BrandUpEnum.getAllAppNumbers().contains(appNum))) && ((hasPerAppNumbers == null) || (hasPerAppNumbers.size() <= 0) || (hasPerAppNumbers.contains(appNum))))
      {
        // The YZJ manage and contact apps open as YZJ portal tabs when the YZJ portal is started;
        // otherwise their pin records are deleted because those entries cannot be shown.
        if (("manage".equals(appNum)) || ("contact".equals(appNum)))
        {
          boolean startPortal = YZJSpecialEditionUtils.isStartPortal();
          if (startPortal) {
            openYzjPortal(appNum, getView());
          } else {
            DeleteServiceHelper.delete("bos_portal_userfixedapp", new QFilter[] { new QFilter("user", "=", userId), new QFilter("bizapp", "=", appNum) });
          }
        }
        else
        {
          try
          {
            Map<String, Object> formShowCustomMap = new HashMap();
            formShowCustomMap.put("view", getView());
            AppInfo app = AppMetadataCache.getAppInfo(appNum);
            formShowCustomMap.put("appname", app.getName().getLocaleValue());
            formShowCustomMap.put("appmainnumber", app.getHomeNum());
            formShowCustomMap.put("noSwitchFocus", "true");
            formShowCustomMap.put("openUserFixedApp", "true");
            // Sets showMessage "false" on this main page's own show parameter before opening each
            // app.
            getView().getFormShowParameter().setCustomParam("showMessage", "false");
            OpenPageUtils.openApp(appNum, null, formShowCustomMap, getView());
          }
          catch (KDException e)
          {
            logger.info("MainPagePlugin----openUserFixedApp----AppMetadata is null");
            DeleteServiceHelper.delete("bos_portal_userfixedapp", new QFilter[] { new QFilter("user", "=", userId), new QFilter("bizapp", "=", appNum) });
        
            continue;
          }
        }
        if (StringUtils.isNotEmpty(appNum))
        {
          map = new HashMap();
          map.put("fixed", Boolean.valueOf(true));
          // A tab's page id is the app number followed by this main page's id, the same pattern
          // tabSelected and recordMyCurrentApp reverse.
          String appPageId = appNum + mainpageId;
          map.put("pageId", appPageId);
          resultMaps.add(map);
        }
      }
    }
    Tab homepageTab = (Tab)getView().getControl("homepagetabap");
    homepageTab.setHomePageTabFixed(resultMaps);
  }
  
  /**
   * Opens the bundle of apps that BrandUpEnum maps to the URL's appNumber, keeps only those the
   * user has permission for, and marks each opened tab as fixed. The user gets a message when no
   * permitted apps are known or none of the bundle remains after filtering.
   */
  private void openUserBrandUpFixedApp(String appNum)
  {
    List<String> appNums = BrandUpEnum.getAppNumbers(appNum);
    if ((kd.bos.util.StringUtils.isEmpty(appNum)) || (appNums == null)) {
      return;
    }
    PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, getView());
    Set<String> resultApps = portalUtil.getUserHasPerAppNumbers();
    if ((resultApps == null) || (resultApps.isEmpty()))
    {
      getView().showMessage(
      
        String.format(ResManager.loadKDString("无%1$s的应用权限", "OpenPageUtils_2", "bos-portal-plugin", new Object[0]), new Object[] { appNum }));
      return;
    }
    // Removes bundle entries the user lacks permission for. For example, a bundle [a, b, c] with
    // permitted set {b, c, x} leaves [b, c].
    Iterator<String> iterator = appNums.iterator();
    while (iterator.hasNext())
    {
      String item = (String)iterator.next();
      boolean isExist = resultApps.stream().anyMatch(resultApp -> resultApp.equals(item));
      if (!isExist) {
        iterator.remove();
      }
    }
    if (CollectionUtils.isEmpty(appNums))
    {
      getView().showMessage(
      
        String.format(ResManager.loadKDString("无%1$s的应用权限", "OpenPageUtils_2", "bos-portal-plugin", new Object[0]), new Object[] { appNum }));
      return;
    }
    List<Map<String, Object>> resultMaps = new ArrayList();
    Map<String, Object> map = null;
    String mainpageId = getView().getPageId();
    for (String appNumItem : appNums)
    {
      try
      {
        Map<String, Object> formShowCustomMap = new HashMap();
        formShowCustomMap.put("view", getView());
        AppInfo app = AppMetadataCache.getAppInfo(appNumItem);
        formShowCustomMap.put("appname", app.getName().getLocaleValue());
        formShowCustomMap.put("appmainnumber", app.getHomeNum());
        formShowCustomMap.put("noSwitchFocus", "true");
        OpenPageUtils.openApp(appNumItem, null, formShowCustomMap, getView());
      }
      catch (KDException e)
      {
        logger.error("MainPagePlugin----openUserFixedApp----AppMetadata is null");
        
        continue;
      }
      // appNum was checked to be non-empty at the top, so every app that opened without an
      // exception gets a fixed-tab entry.
      if (StringUtils.isNotEmpty(appNum))
      {
        map = new HashMap();
        map.put("fixed", Boolean.valueOf(true));
        String appPageId = appNumItem + mainpageId;
        map.put("pageId", appPageId);
        resultMaps.add(map);
      }
    }
    Tab homepageTab = (Tab)getView().getControl("homepagetabap");
    homepageTab.setHomePageTabFixed(resultMaps);
  }
  
  /**
   * Applies the login organization given in the request. With none, it falls back to
   * switchPermissionOrg. Otherwise it clears the session's login org, finds an enabled org with
   * that number, and switches the user's default org only when the user has rights to all orgs or
   * to that one. An unknown number or a missing right shows a tip notification instead.
   */
  private void switchOrgByLoginOrgNumber()
  {
    String loginOrgNumber = RequestContext.get().getLoginOrg();
    if (StringUtils.isBlank(loginOrgNumber))
    {
      switchPermissionOrg();
      return;
    }
    SessionManager.editLoginOrgSession("");
    
    QFilter numberFilter = new QFilter("number", "=", loginOrgNumber);
    QFilter enableFilter = new QFilter("enable", "=", Boolean.valueOf(true));
    QFilter[] qFilters = { numberFilter, enableFilter };
    DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name", qFilters);
    if (orgObj == null)
    {
      getView().showTipNotification(
        String.format(
        ResManager.loadKDString("设置用户当前组织失败：[%1$s] 组织不存在", "MainPagePlugin_22", "bos-portal-plugin", new Object[0]), new Object[] {loginOrgNumber }));
    }
    else
    {
      long orgId = orgObj.getLong("id");
      String orgName = orgObj.getString("name");
      HasPermOrgResult hasPermOrgResult = getUserPermissionOrg();
      if ((hasPermOrgResult.hasAllOrgPerm()) || (hasPermOrgResult.getHasPermOrgs().contains(Long.valueOf(orgId))))
      {
        logger.debug(String.format("成功切换当前组织为：[%s] %s", new Object[] { Long.valueOf(orgId), orgName }));
        UserServiceHelper.switchUserDefaultOrg(orgId);
      }
      else
      {
        getView().showTipNotification(String.format(ResManager.loadKDString("设置用户当前组织失败：[%1$s] 无组织权限", "MainPagePlugin_23", "bos-portal-plugin", new Object[0]), new Object[] { orgName }));
      }
    }
  }
  
  /**
   * Lets the permission cache choose a login org; when that returns null, the cache's permitted
   * login org is reset against the request's current org id.
   */
  private void switchPermissionOrg()
  {
    String strCurUserId = RequestContext.get().getUserId();
    Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(strCurUserId, null);
    if (newOrgId != null) {
      return;
    }
    long orgId = RequestContext.get().getOrgId();
    UserHasPermOrgCache.resetHasPermLoginOrg(Long.parseLong(strCurUserId), orgId);
  }
  
  /**
   * Returns the permitted-org result from the permission service for the current user as is;
   * switchOrgByLoginOrgNumber then checks hasAllOrgPerm and the org id set.
   */
  private HasPermOrgResult getUserPermissionOrg()
  {
    long lUserId = Long.parseLong(RequestContext.get().getUserId());
    
    HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(lUserId);
    if (hasPermOrgResult.hasAllOrgPerm()) {
      return hasPermOrgResult;
    }
    return hasPermOrgResult;
  }
  
  /**
   * Handles the "personalInfo" callback by refreshing the current user's message badge count on a
   * pool thread.
   */
  private void showUserInfo()
  {
    String userIdStr = RequestContext.get().getUserId();
    List<Long> userIds = new ArrayList();
    userIds.add(Long.valueOf(Long.parseLong(userIdStr)));
    ThreadPools.executeOnce("MainPagePlugin-updateBadgeCount", () -> MessageCenterServiceHelper.updateBadgeCount(userIds));
  }
  
  /**
   * Routes clicks by control key. The subclass's user icon is tested first because its key is not
   * a constant, and it opens the personal centre or personal info slide bill depending on the
   * portal. Other keys open slide bills, forms, URLs or YZJ tabs, or pin and unpin apps, and
   * unknown keys do nothing.
   */
  public void click(EventObject evt)
  {
    Control control = (Control)evt.getSource();
    String key = control.getKey();
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    Map<String, Object> o = new HashMap(1);
    if (key.equals(getUsericon()))
    {
      String formId = isNewPortal() ? "bos_portal_personalcenter" : "bos_portal_personalinfo";
      o.put("formId", formId);
      proxy.addAction("showSlideBill", o);
      return;
    }
    switch (key)
    {
    case "taskandmsg": 
      DataCollect data = new DataCollect();
      
      data.setFormId("pc_main_console");
      data.setBillformId("pc_main_console");
      
      data.setProjectId("main");
      
      data.setStoreId("taskandmsg");
      
      data.setEventName("保存");
      
      data.setCreatTime(new Date());
      
      String instanceCode = "";
      Map<String, String> map = LicenseServiceHelper.getProductInfo();
      // take the instance code of the first product entry
      if ((map != null) && (map.size() > 0)) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
          if (StringUtils.isEmpty(instanceCode)) {
            instanceCode = (String)entry.getValue();
            break;
          }
        }
      }
      data.setInstanceNum(instanceCode);
      
      Map<String, String> cusMap = new HashMap();
      cusMap.put("test", "test");
      cusMap.put("testName" + RequestContext.get().getUserId(), "testName" + RequestContext.get().getUserId());
      cusMap.put("testData" + RequestContext.get().getUserId(), "testData" + RequestContext.get().getUserId());
      data.setCusData(cusMap);
      
      // The message control opens the bos_portal_taskandmsg slide bill.
      o.put("formId", "bos_portal_taskandmsg");
      proxy.addAction("showSlideBill", o);
      
      break;
    case "usericonbrandup": 
      showPersonInformationFrom();
      break;
    case "homepagetabap": 
      // A click on the homepage tab strip carries pin/unpin parameters; userFixedApp stores or
      // removes the pin.
      userFixedApp(evt);
      break;
    case "application_market": 
    case "application_market_icon": 
      proxy.addAction("openUrl", "https://appmarket.example/index/productList");
      break;
    // Logo and menu-list panel share one action: the new portal activates the main tab, a brand-up
    // page reloads index.html, and the old non-brand-up portal does nothing.
    case "menulistpanel": 
    case "logo": 
      if (isNewPortal())
      {
        clickLogo();
      }
      else if (isBrandUp())
      {
        getView().openUrl("index.html");
      }
      break;
    case "mymarksapp": 
       o.put("formId", "bos_portal_myapp_new");
       proxy.addAction("showSlideBill", o);
       break;
    case "menulisticon": 
      o.put("formId", "portal_usermarkedmenulist");
      proxy.addAction("showSlideBill", o);
      // After the marked-menu slide bill opens, the icon's font class is set to the "shangla"
      // glyph.
      Vector vector = (Vector)getControl("menulisticon");
      vector.setFontClass("kdfont kdfont-shangla");
      
      break;
    case "manage_center": 
      openYzjPortal("manage", getView());
      break;
    case "contact": 
      openYzjPortal("contact", getView());
    }
  }
  
  /**
   * Activates the configured main tab on tabap when its key is one of tabap's items, otherwise
   * tabpageap. This checks tabap, while getMainPageTabKey checks homepagetabap. Failures are only
   * logged.
   */
  private void clickLogo()
  {
    try
    {
      Object tabKey = SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
      Tab tab = (Tab)getView().getControl("tabap");
      if ((StringUtils.isNotBlank(tabKey)) && (tab != null) && (!CollectionUtils.isEmpty(tab.getItems())) && 
        (tab.getItems().stream().anyMatch(item -> item.getKey().equals(tabKey.toString()))))
      {
        tab.activeTab(tabKey.toString());
        return;
      }
      if (tab != null) {
        tab.activeTab("tabpageap");
      }
    }
    catch (Exception e2)
    {
      logger.error(e2.getMessage());
    }
  }
  
  /**
   * Opens the personal settings modal, passing the current org name and id when getOrgInfo finds
   * them. The "personInfo" close callback brings the chosen avatar back to closedCallBack.
   */
  private void showPersonInformationFrom()
  {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("bos_personalsettings");
    
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    
    Map orgInfo = getOrgInfo();
    if ((getOrgInfo() != null) && (getOrgInfo().size() > 0))
    {
      parameter.setCustomParam("orgName", orgInfo.get("orgName"));
      parameter.setCustomParam("org", orgInfo.get("org"));
    }
    CloseCallBack closeCallBack = new CloseCallBack(this, "personInfo");
    parameter.setCloseCallBack(closeCallBack);
    getView().showForm(parameter);
  }
  
  /**
   * Returns the user's current org name and id, cached in the page cache after the first
   * successful lookup. On a miss, the org chosen by processChangeLoginOrg is tried first. The org
   * from resetHasPermLoginOrg is tried next, falling back to the request org when that returns
   * null and the request org is not 0, and when found it overwrites the first. An id of 0 or an
   * org record that is not found adds nothing, so the map can be empty.
   */
  private Map<String, Object> getOrgInfo()
  {
    Map<String, Object> result = new HashMap();
    if ((kd.bos.util.StringUtils.isNotEmpty((String)getPageCache().get("orgName"))) && (kd.bos.util.StringUtils.isNotEmpty((String)getPageCache().get("org"))))
    {
      result.put("orgName", getPageCache().get("orgName"));
      result.put("org", getPageCache().get("org"));
      return result;
    }
    String userId = RequestContext.get().getUserId();
    boolean isSingOrg = OrgUnitServiceHelper.getOrgmanageMode() == 1;
    Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(String.valueOf(userId), null);
    if ((newOrgId != null) && (!newOrgId.equals(Long.valueOf(0L))))
    {
      DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
      if (orgObj != null)
      {
        result.put("orgName", orgObj.getLocaleString("name").getLocaleValue());
        result.put("org", orgObj.getPkValue().toString());
        getPageCache().put("orgName", orgObj.getLocaleString("name").getLocaleValue());
        getPageCache().put("org", orgObj.getPkValue().toString());
      }
    }
    long curLoginOrgId = RequestContext.get().getOrgId();
    newOrgId = UserHasPermOrgCache.resetHasPermLoginOrg(Long.parseLong(userId), curLoginOrgId);
    if ((newOrgId == null) && (curLoginOrgId != 0L)) {
      newOrgId = Long.valueOf(curLoginOrgId);
    }
    if ((newOrgId != null) && (!newOrgId.equals(Long.valueOf(0L))))
    {
      DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
      if (orgObj != null)
      {
        result.put("orgName", orgObj.getLocaleString("name").getLocaleValue());
        result.put("org", orgObj.getPkValue().toString());
        getPageCache().put("orgName", orgObj.getLocaleString("name").getLocaleValue());
        getPageCache().put("org", orgObj.getPkValue().toString());
      }
    }
    return result;
  }
  
  /**
   * A page is brand-up when its appNumber custom param is non-empty and BrandUpEnum knows a bundle
   * for it.
   */
  private boolean isBrandUp()
  {
    String appNumber = (String)getView().getFormShowParameter().getCustomParam("appNumber");
    return (kd.bos.util.StringUtils.isNotEmpty(appNumber)) && (BrandUpEnum.getAppNumbers(appNumber) != null);
  }
  
  /**
   * Opens a YZJ app (manage or contact) as a tab in tabap whose page id is the app id plus the
   * main page id. An existing tab is just activated. New tabs are limited by a page-cache counter
   * that starts at 3 when absent and blocks at 13: starting from 3, counts 3 through 12 allow ten
   * opens, matching the ten-tab message.
   */
  private void openYzjPortal(String yzjAppid, IFormView view)
  {
    String pageId = yzjAppid + view.getPageId();
    IFormView childView = view.getViewNoPlugin(pageId);
    if (childView != null)
    {
      childView.activate();
      view.sendFormAction(childView);
      return;
    }
    IPageCache homepagePageCache = (IPageCache)view.getService(IPageCache.class);
    String homepage_tabap_count = homepagePageCache.get("homepage_tabap_count");
    int count = homepage_tabap_count == null ? 3 : Integer.parseInt(homepage_tabap_count);
    if (count >= 13)
    {
      view.showMessage(ResManager.loadKDString("最多只能同时打开10个页签", "OpenPageUtils_3", "bos-portal-plugin", new Object[0]));
      view.sendFormAction(view);
      return;
    }
    String yzjUrl = "";
    // If the YZJ URL lookup fails it is logged and the tab opens with an empty yzjurl param.
    try
    {
      yzjUrl = BaseYZJPlugin.getYzjUrl(yzjAppid);
    }
    catch (Exception e)
    {
      logger.error("MainPagePlugin--showYzjPortal--error:" + e);
    }
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_yzjportal");
    String showTitle = "";
    if ("manage".equals(yzjAppid)) {
      showTitle = ResManager.loadKDString("管理中心", "MainPagePlugin_39", "bos-portal-plugin", new Object[0]);
    } else if ("contact".equals(yzjAppid)) {
      showTitle = ResManager.loadKDString("通讯录", "MainPagePlugin_40", "bos-portal-plugin", new Object[0]);
    }
    fsp.setCaption(showTitle);
    fsp.getOpenStyle().setTargetKey("tabap");
    fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
    fsp.setCustomParam("yzjurl", yzjUrl);
    fsp.setCustomParam("appImageUrl", "icons/pc/entrance/devops_khxx_48_48.png");
    fsp.setPageId(pageId);
    fsp.setHasRight(true);
    
    view.showForm(fsp);
    
    // The counter is raised only when the new view is found after showForm, e.g. from 3 to 4, so
    // failed opens do not use up a slot.
    childView = view.getViewNoPlugin(pageId);
    if (childView != null)
    {
      homepagePageCache.put("homepage_tabap_count", ++count + "");
      
      return;
    }
  }
  
  /**
   * Persists a pin or unpin from a homepage tab click and echoes the click parameters back to the
   * tab strip. Brand-up pages and events that are not click events or carry no parameters are
   * ignored. The app number is the part of pageId before the first "root": for "fiXroot123" it is
   * "fiX".
   */
  private void userFixedApp(EventObject evt)
  {
    if (isBrandUp()) {
      return;
    }
    if (!(evt instanceof ClickEvent)) {
      return;
    }
    ClickEvent clickEvent = (ClickEvent)evt;
    Map<String, Object> paramsMap = clickEvent.getParamsMap();
    if ((paramsMap == null) || (paramsMap.isEmpty())) {
      return;
    }
    boolean fixed = ((Boolean)paramsMap.get("fixed")).booleanValue();
    
    String pageId = paramsMap.get("pageId") == null ? "" : paramsMap.get("pageId").toString();
    String appId = null;
    if (StringUtils.isNotEmpty(pageId)) {
      appId = pageId.substring(0, pageId.indexOf("root"));
    }
    String userIdStr = RequestContext.get().getUserId();
    long userId = Long.parseLong(userIdStr);
    
    Tab homepageTab = (Tab)getControl("homepagetabap");
    List<Map<String, Object>> resultMaps = new ArrayList();
    if (fixed)
    {
      QFilter filter = new QFilter("user", "=", Long.valueOf(userId));
      DynamicObject[] userFixedApps = BusinessDataServiceHelper.load(
        "bos_portal_userfixedapp", 
        "id, user, bizapp, sortcode", new QFilter[] { filter }, "sortcode asc");
      
      DynamicObject userFixedApp = BusinessDataServiceHelper.newDynamicObject("bos_portal_userfixedapp");
      userFixedApp.set("user", Long.valueOf(userId));
      userFixedApp.set("bizapp", appId);
      // The first pin for a user is saved alone with sortcode 0.
      if ((userFixedApps == null) || (userFixedApps.length == 0)) {
        userFixedApp.set("sortcode", Integer.valueOf(0));
        SaveServiceHelper.save(new DynamicObject[] { userFixedApp });
      } else {
        // With existing pins, the current records are renumbered 0..n-1 in their loaded order and
        // the new pin gets n inside one transaction. For example, codes 0, 2, 5 become 0, 1, 2 and
        // the new pin gets 3. Any exception marks the transaction for rollback, so neither save is
        // kept.
        try (TXHandle h = TX.required())
        {
          try
          {
            for (int i = 0; i < userFixedApps.length; i++) {
              userFixedApps[i].set("sortcode", Integer.valueOf(i));
            }
            SaveServiceHelper.save(userFixedApps);
            userFixedApp.set("sortcode", Integer.valueOf(userFixedApps.length));
            SaveServiceHelper.save(new DynamicObject[] { userFixedApp });
          }
          catch (Exception e)
          {
            logger.error("锁定应用失败！", e);
            h.markRollback();
          }
        }
      }
    }
    else
    {
      // Unpinning deletes every record for this user and app.
      DeleteServiceHelper.delete("bos_portal_userfixedapp", new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)), new QFilter("bizapp", "=", appId) });
    }
    // The tab strip receives only the clicked item's parameters, not the full pinned list.
    resultMaps.add(paramsMap);
    homepageTab.setHomePageTabFixed(resultMaps);
  }
  
  /**
   * Each timer tick re-runs the AI command hook, which afterBindData also calls once.
   */
  public void TimerElapsed(TimerElapsedArgs e)
  {
    excuteAICommand();
  }
  
  /**
   * Empty hook; subclasses override it to run their AI commands on bind and on each timer tick.
   */
  public void excuteAICommand() {}
  
  /**
   * Handles search result picks and float-menu items. Search items of type "app" open the app by
   * its id, and those of type "form" open a menu inside its app. In the new portal both record the
   * app as current. Float-menu keys then switch tenant, switch org or log off, compared without
   * regard to case.
   */
  public void itemClick(ItemClickEvent evt)
  {
    if ((evt.getSource() instanceof Search))
    {
      Map<String, Object> searchMap = evt.getParamsMap();
      if (searchMap != null)
      {
        Object typeObj = searchMap.get("type");
        if ("app".equals(typeObj))
        {
          OpenPageUtils.openApp((String)searchMap.get("id"), null, null, getView());
          // In the new portal, an app that opens but has no metadata shows a tip and stops before
          // the app is recorded as current.
          if (isNewPortal())
          {
            Object appNum = searchMap.get("id");
            if (appNum != null)
            {
              AppInfo app = AppMetadataCache.getAppInfo(appNum.toString());
              if (app == null)
              {
                getView().showTipNotification(ResManager.loadKDString("没有对应的应用", "MainPagePlugin_24", "bos-portal-plugin", new Object[0]));
                
                return;
              }
              MyCurrentAppUtil.putMyCurrentAppCache(app.getId());
            }
          }
        }
        // For a form result, "subId" is the app and "id" the menu item. A missing app or menu, or
        // a blank app home number or menu form id, shows its own tip and opens nothing.
        if ("form".equals(typeObj))
        {
          String appId = (String)searchMap.get("subId");
          String menuItemId = (String)searchMap.get("id");
          AppInfo app = AppMetadataCache.getAppInfo(appId);
          if (app == null)
          {
            getView().showTipNotification(ResManager.loadKDString("没有对应的应用", "MainPagePlugin_24", "bos-portal-plugin", new Object[0]));
            
            return;
          }
          AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
          if (menu == null)
          {
            getView().showTipNotification(ResManager.loadKDString("没有对应的菜单", "MainPagePlugin_25", "bos-portal-plugin", new Object[0]));
            
            return;
          }
          String appHomeNum = app.getHomeNum();
          String menuFormId = menu.getFormId();
          if ((StringUtils.isBlank(appHomeNum)) || (StringUtils.isBlank(menuFormId)))
          {
            getView().showTipNotification(ResManager.loadKDString("没有对应的表单页面", "MainPagePlugin_26", "bos-portal-plugin", new Object[0]));
            
            return;
          }
          String appName = app.getName().getLocaleValue();
          Map<String, Object> map = new HashMap();
          map.put("view", getView());
          map.put("appname", appName);
          map.put("appmainnumber", appHomeNum);
          map.put("formnumber", menuFormId);
          map.put("parametertype", menu.getParamType());
          map.put("parameter", menu.getParams());
          map.put("menuname", menu.getName().getLocaleValue());
          OpenPageUtils.openApp(app.getNumber(), menuItemId, map, getView());
          
          if (isNewPortal()) {
            MyCurrentAppUtil.putMyCurrentAppCache(app.getId());
          }
        }
      }
    }
    if ("mbChangeTeam".equalsIgnoreCase(evt.getItemKey())) {
      showSwitchTenant();
    }
    if ("mbChangeOrg".equalsIgnoreCase(evt.getItemKey())) {
      showSwitchOrg();
    }
    if ("mbexit".equalsIgnoreCase(evt.getItemKey())) {
      logOff();
    }
  }
  
  /**
   * Logs off by telling the client to open auth/logout.do with open style "0".
   */
  public void logOff()
  {
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    Map<String, String> mpURL = new HashMap();
    mpURL.put("url", "auth/logout.do");
    mpURL.put("openStyle", "0");
    proxy.addAction("openUrl", mpURL);
  }
  
  /**
   * Same as logOff() but appends the redirect target as a query parameter; an empty redirect falls
   * back to the plain logout.
   */
  public void logOff(String redirect)
  {
    if (kd.bos.util.StringUtils.isEmpty(redirect)) {
      logOff();
      return;
    }
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    Map<String, String> mpURL = new HashMap();
    mpURL.put("url", "auth/logout.do?redirect=" + redirect);
    mpURL.put("openStyle", "0");
    proxy.addAction("openUrl", mpURL);
  }
  
  private void AILogoff(String redirectURI)
  {
    logOff(redirectURI);
  }
  
  /**
   * Only the personal settings close ("personInfo") with a Map return value is handled; it updates
   * the brand-up avatar. A null return or other actions are ignored.
   */
  public void closedCallBack(ClosedCallBackEvent evt)
  {
    String key = evt.getActionId();
    
    Object returnData = evt.getReturnData();
    if (returnData == null) {
      return;
    }
    if ((returnData instanceof Map))
    {
      Map<String, Object> map = (Map)returnData;
      if ("personInfo".equals(key)) {
        updateUserImage(map);
      }
    }
  }
  
  /**
   * Sets the brand-up avatar from the returned "userImage" path turned into a full URL. Without
   * one, it reloads the user's current avatar path and then refreshes that control on the client.
   */
  private void updateUserImage(Map<String, Object> map)
  {
    Object userImage = map.get("userImage");
    logger.info("MainPageAbstract--updateUserImage--userImage:" + userImage);
    String image;
    if (userImage == null)
    {
      image = ImageUtil.getCurrentUserAvatarPath(true);
    }
    else
    {
      image = ImageUtil.getFullImageUrl(userImage.toString());
    }
    Image icon = (Image)getControl("usericonbrandup");
    icon.setUrl(image);
    getView().updateView("usericonbrandup");
  }
  
  /**
   * On tab selection, the float menu is shown only on tabpageap. The new portal records the
   * selected app as current. When the tab key contains this page's id, activity messages are
   * requested for the app number left after removing it: page "root1" and tab "fiXroot1" give
   * "fiX".
   */
  public void tabSelected(TabSelectEvent evt)
  {
    String appPageId = evt.getTabKey();
    getPageCache().get("appbetaopened");
    getView().setVisible("tabpageap".equals(appPageId), new String[] { "floatmenu" });
    
    if (isNewPortal()) {
      recordMyCurrentApp(appPageId);
    }
    String pageId = getView().getPageId();
    if (appPageId.contains(pageId))
    {
      String appNum = appPageId.replace(pageId, "");
      PortalMessageUtils.showActivityMessageAsync(pageId, appNum);
    }
  }
  
  /**
   * Strips the main page id from the tab key to get the app number and caches that app's id as the
   * user's current app. Keys without the page id, unknown apps and any exception leave the cache
   * unchanged, and exceptions are only logged.
   */
  private void recordMyCurrentApp(String key)
  {
    try
    {
      String pageId = getView().getPageId();
      if (key.contains(pageId))
      {
        String appNum = key.replace(pageId, "");
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        if (appInfo != null)
        {
          String appId = appInfo.getId();
          MyCurrentAppUtil.putMyCurrentAppCache(appId);
        }
      }
    }
    catch (Exception e)
    {
      logger.error("recordMyCurrentApp error, key:" + key, e);
    }
  }
  
  private void showSwitchTenant()
  {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("pc_main_switchtenant");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(parameter);
  }
  
  private void showSwitchOrg()
  {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("pc_main_switchorg");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setShowTitle(false);
    getView().showForm(parameter);
  }
  
  private void showInternationSettings()
  {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("internationasettings");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(parameter);
  }
  
  /**
   * Embeds tenant_myapp into the flexapp container without loading its settings (_noloadsetting_)
   * and marks the page cache with appbetaopened. It runs at startup and again on the "myappsInfo"
   * callback.
   */
  private void showBizAppPage()
  {
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("tenant_myapp");
    fsp.setCustomParam("_noloadsetting_", Boolean.valueOf(true));
    fsp.getOpenStyle().setTargetKey("flexapp");
    fsp.getOpenStyle().setShowType(ShowType.InContainer);
    getView().showForm(fsp);
    getPageCache().put("appbetaopened", "true");
  }
  
  /**
   * Handles custom client events by key: themes, guide closing, virtual tab operations and
   * third-party YZJ forms. Unknown keys do nothing.
   */
  public void customEvent(CustomEventArgs e)
  {
    e.getEventName();
    String eventArgs = e.getEventArgs();
    String key = e.getKey();
    
    Long userID = Long.valueOf(0L);
    Long themeID = Long.valueOf(0L);
    String userIDStr = null;
    String themeIDStr = null;
    
    IClientViewProxy clientViewProxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    switch (key)
    {
    // Returns the current user's theme to the client through the getUserTheme control method; a
    // non-numeric user id makes the handler return without replying.
    case "getUserTheme": 
      userIDStr = RequestContext.get().getUserId();
      try
      {
        userID = Long.valueOf(Long.parseLong(userIDStr));
      }
      catch (Exception ex)
      {
        String errorCode = "";
        String errorMessage = ResManager.loadKDString("参数解析异常： ", "MainPagePlugin_27", "bos-portal-plugin", new Object[0]) + ex.getMessage();
        return;
      }
      Map<String, Object> theme = UserServiceHelper.getUserTheme(userID.longValue());
      
      clientViewProxy.invokeControlMethod(getView().getPageId(), "getUserTheme", new Object[] { theme });
      break;
    // The event args are the theme: numeric text such as "12345" is saved as a theme id, while
    // anything else (or "0") is saved as a theme string. Either way the raw text is cached as
    // themeNum in the bos app cache under "theme" plus the user id.
    case "setUserTheme": 
      userIDStr = RequestContext.get().getUserId();
      themeIDStr = e.getEventArgs();
      try
      {
        userID = Long.valueOf(Long.parseLong(userIDStr));
      }
      catch (Exception ex)
      {
        String errorCode = "";
        String errorMessage = ResManager.loadKDString("参数解析异常： ", "MainPagePlugin_27", "bos-portal-plugin", new Object[0]) + ex.getMessage();
        return;
      }
      try
      {
        themeID = Long.valueOf(Long.parseLong(themeIDStr));
      }
      catch (Exception ex)
      {
        themeID = Long.valueOf(0L);
      }
      if (themeID.longValue() == 0L) {
        UserServiceHelper.setUserTheme(userID.longValue(), themeIDStr);
      } else {
        UserServiceHelper.setUserTheme(userID.longValue(), themeID.longValue());
      }
      Map<String, Object> result = new HashMap();
      result.put("themeNum", themeIDStr);
      AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
      break;
    // Sends the CSS of the named theme back through getThemeCSS; with no name, the error text goes
    // to the client through the getUserTheme method instead.
    case "getThemeCSS": 
      String themeNum = themeIDStr = e.getEventArgs();
      if (StringUtils.isEmpty(themeNum))
      {
        String errorCode = "";
        String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum", "MainPagePlugin_28", "bos-portal-plugin", new Object[0]);
        clientViewProxy.invokeControlMethod(getView().getPageId(), "getUserTheme", new Object[] { errorMessage });
        return;
      }
      String css = UserServiceHelper.getThemeCSS(themeNum);
      clientViewProxy.invokeControlMethod(getView().getPageId(), "getThemeCSS", new Object[] { css });
      break;
    case "closeGuide": 
      // Old portal: the first close sets the issshow field and shows the single follow-up guide,
      // and later closes do nothing. New portal: the args hold currentIndex and sum, and the
      // closing dialog appears only when they are equal, e.g. {"currentIndex":9,"sum":9}.
      if (!isNewPortal())
      {
        boolean issshow = ((Boolean)getModel().getValue("issshow")).booleanValue();
        if (!issshow)
        {
          getModel().setValue("issshow", Boolean.valueOf(true));
          Map<String, Object> guideItem = getSingleHomepageGuideData();
          clientViewProxy.addAction("showGuide", guideItem);
        }
      }
      else
      {
        Map<String, Object> indexMap = (Map)SerializationUtils.fromJsonString(eventArgs, Map.class);
        Object currentIndex = indexMap.get("currentIndex");
        Object sum = indexMap.get("sum");
        if ((currentIndex != null) && (currentIndex.equals(sum))) {
          showGuideForm(ResManager.loadKDString("恭喜完成了所有新手引导", "MainPageNewPlugin_4", "bos-portal-plugin", new Object[0]), ResManager.loadKDString("您已经完成了新版介绍，以后还有需要帮助的地方，记得来帮助中心找我。", "MainPageNewPlugin_5", "bos-portal-plugin", new Object[0]), "/images/pc/other/xsyd_js_368_96.png", Boolean.valueOf(false));
        }
      }
      break;
    // Activates a virtual tab in two places: the homepagetabap strip on this page, and the
    // "_submaintab_" tab of the app view. The app view's page id is the app id followed by the
    // main view's page id. The app view's actions are sent through this view.
    case "selectVirtualTab": 
      JSONObject tabObj = JSON.parseObject(eventArgs);
      if (tabObj != null)
      {
        String pageId = tabObj.getString("pageId");
        IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView != null)
        {
          Map<String, String> tabMap = new HashMap();
          tabMap.put("pageId", pageId);
          tabMap.put("appId", formView.getFormShowParameter().getAppId());
          
          String method = "activeVirtualTab";
          List<Object> argList = new ArrayList();
          argList.add(tabMap);
          Map<String, Object> realMap = new HashMap();
          realMap.put("args", argList);
          realMap.put("methodname", method);
          realMap.put("key", "homepagetabap");
          ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("InvokeControlMethod", realMap);
          
          IFormView appFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(formView.getFormShowParameter().getAppId() + formView.getMainView().getPageId());
          
          method = "activeTab";
          List<Object> styleList = new ArrayList();
          styleList.add(pageId);
          Map<String, Object> lastMap = new HashMap();
          lastMap.put("args", styleList);
          lastMap.put("methodname", method);
          lastMap.put("key", "_submaintab_");
          
          ((IClientViewProxy)appFormView.getService(IClientViewProxy.class)).addAction("InvokeControlMethod", lastMap);
          getView().sendFormAction(appFormView);
        }
      }
      break;
    // Opens the tab's app in a new browser window as a home_page form, passing the app number and
    // the original page id with isOpenPage "true".
    case "openInNewWindow": 
      JSONObject tabObjOp = JSON.parseObject(eventArgs);
      if (tabObjOp != null)
      {
        String pageId = tabObjOp.getString("pageId");
        IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView != null)
        {
          FormShowParameter fsp = new FormShowParameter();
          fsp.setFormId("home_page");
          fsp.setAppId(formView.getFormShowParameter().getAppId());
          fsp.getOpenStyle().setShowType(ShowType.NewWindow);
          fsp.setCustomParam("appNumber", formView.getFormShowParameter().getAppId());
          fsp.setCustomParam("pageId", formView.getFormShowParameter().getPageId());
          fsp.setCustomParam("isOpenPage", "true");
          getView().showForm(fsp);
        }
      }
      break;
    // Re-shows the form inside its app view under a new page id. The new id is the old one with 16
    // random digits appended, so it does not collide with the open page.
    case "openInSystemTab": 
      JSONObject tabObjIs = JSON.parseObject(eventArgs);
      if (tabObjIs != null)
      {
        String pageId = tabObjIs.getString("pageId");
        IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView != null)
        {
          FormShowParameter formShowParameter = formView.getFormShowParameter();
          formShowParameter.setPageId(formShowParameter.getPageId() + kd.bos.login.utils.StringUtils.randomNumber(16));
          IFormView appFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(formView.getFormShowParameter().getAppId() + formView.getMainView().getPageId());
          appFormView.showForm(formShowParameter);
          getView().sendFormAction(appFormView);
        }
      }
      break;
    // Activates the page in tabap and its virtual tab on the strip, then pushes the parent view's
    // actions. The form's own "_submaintab_" is switched to "appmiantab", its app home tab.
    case "selectTabHomePage": 
      JSONObject tabObjHome = JSON.parseObject(eventArgs);
      if (tabObjHome != null)
      {
        String pageId = tabObjHome.getString("pageId");
        Tab tab = (Tab)getView().getControl("tabap");
        tab.activeTab(pageId);
        IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView != null)
        {
          Map<String, String> tabMap = new HashMap();
          tabMap.put("pageId", pageId);
          tabMap.put("appId", formView.getFormShowParameter().getAppId());
          
          String method = "activeVirtualTab";
          List<Object> argList = new ArrayList();
          argList.add(tabMap);
          Map<String, Object> realMap = new HashMap();
          realMap.put("args", argList);
          realMap.put("methodname", method);
          realMap.put("key", "homepagetabap");
          ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("InvokeControlMethod", realMap);
          
          IFormView parentFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(formView.getParentView().getPageId());
          getView().sendFormAction(parentFormView);
          
          method = "activeTab";
          List<Object> styleList = new ArrayList();
          styleList.add("appmiantab");
          Map<String, Object> lastMap = new HashMap();
          lastMap.put("args", styleList);
          lastMap.put("methodname", method);
          lastMap.put("key", "_submaintab_");
          
          ((IClientViewProxy)formView.getService(IClientViewProxy.class)).addAction("InvokeControlMethod", lastMap);
          getView().sendFormAction(formView);
        }
      }
      break;
    // Closes each listed virtual tab: every form still open is told to close on the client and
    // then closed on the server. The deleted tabs are then removed from the strip with
    // delVirtualTab. The app view's sub-tab moves to nextFocusTab, or to "appmiantab" when that is
    // empty or the app page itself. The app page id is taken from the last closed form, and
    // nothing is refocused when nextFocusTab is absent.
    case "closeVirtualTab": 
      JSONObject argsObject = JSONObject.parseObject(eventArgs);
      JSONArray eventObj = argsObject.getJSONArray("delTabs");
      String activePageId = argsObject.getString("nextFocusTab");
      if ((eventObj != null) && (eventObj.size() > 0))
      {
        List<Map<String, Object>> tabMapList = new ArrayList();
        String appPageId = null;
        for (int i = 0; i < eventObj.size(); i++)
        {
          JSONObject jsonObject = (JSONObject)eventObj.get(i);
          String pageId = jsonObject.getString("pageId");
          if (StringUtils.isNotEmpty(pageId))
          {
            IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (formView != null)
            {
              Map<String, String> closeMap = new HashMap();
              closeMap.put("pageId", pageId);
              ((IClientViewProxy)formView.getService(IClientViewProxy.class)).addAction("closeWindow", closeMap);
              getView().sendFormAction(formView);
              
              Map<String, Object> tabMap = new HashMap();
              tabMap.put("pageId", pageId);
              tabMap.put("appId", formView.getFormShowParameter().getAppId());
              
              appPageId = formView.getFormShowParameter().getAppId() + formView.getMainView().getPageId();
              
              tabMapList.add(tabMap);
              formView.close();
            }
          }
        }
        String method = "delVirtualTab";
        Map<String, Object> realMap = new HashMap();
        realMap.put("args", tabMapList);
        realMap.put("methodname", method);
        realMap.put("key", "homepagetabap");
        ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("InvokeControlMethod", realMap);
        if (StringUtils.isNotEmpty(appPageId))
        {
          IFormView appFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(appPageId);
          Tab tab = (Tab)appFormView.getControl("_submaintab_");
          if ((tab != null) && (activePageId != null)) {
            if ((StringUtils.isEmpty(activePageId)) || (activePageId.equals(appPageId))) {
              tab.activeTab("appmiantab");
            } else {
              tab.activeTab(activePageId);
            }
          }
          appFormView.getMainView().sendFormAction(appFormView);
        }
      }
      break;
    // Opens a third-party YZJ form. The app id comes from "appId" or, failing that, "appid". An id
    // without a mapped app number is opened directly as its YZJ URL with urlParam. A mapped id
    // stores urlParam in YZJContext and the page cache and opens the mapped app. Without event
    // args, the default app number "wklw_t" is opened.
    case "openTrdForm": 
      String trdAppID = "";
      String urlParam = "";
      JSONObject jObj = JSON.parseObject(eventArgs);
      String appId = "wklw_t";
      
      if (jObj != null)
      {
        trdAppID = jObj.getString("appId");
        if (StringUtils.isEmpty(trdAppID)) {
          trdAppID = jObj.getString("appid");
        }
        urlParam = jObj.getString("urlParam");
        appId = getAPPIdByYZJAPP(trdAppID);
        if (StringUtils.isEmpty(appId))
        {
          try
          {
            String newUrl = BaseYZJPlugin.getYzjUrl(trdAppID, urlParam);
            logger.error("MainPagePlugin-url=" + newUrl);
            getView().openUrl(newUrl);
          }
          catch (Exception ex)
          {
            logger.error("MainPagePlugin--customEvent--openTrdForm--error:" + ex);
          }
          break;
        }
        YZJContext context = YZJContext.get();
        context.setUrlParams(urlParam);
        getView().getPageCache().put(BaseYZJPlugin.getURLParamCacheKey(trdAppID), urlParam);
      }
      AppInfo app = AppMetadataCache.getAppInfo(appId);
      Map<String, Object> map = new HashMap();
      map.put("view", getView());
      map.put("appname", app.getName());
      map.put("appmainnumber", app.getHomeNum());
      
      OpenPageUtils.openApp(app.getNumber(), "", map, getView());
      break;
    }
  }
  
  /**
   * Fixed table from third-party YZJ app ids to app numbers; ids not listed return null, which
   * openTrdForm treats as "open the URL directly".
   */
  private String getAPPIdByYZJAPP(String trdAppID)
  {
    Map<String, String> map = new HashMap();
    
    map.put("10104", "wklw");
    
    map.put("10243", "puin");
    
    map.put("10879", "knct");
    
    map.put("10619", "sche");
    
    map.put("101091429", "wkrt");
    
    map.put("101091433", "mtas");
    
    map.put("10171", "feed");
    
    map.put("101091498", "drep");
    
    return (String)map.get(trdAppID);
  }
  
  /**
   * Builds search results from the client's JSON text of content, type and time. Type "1" adds
   * menu entries and caches that result in the page cache under "entrance". Other types return the
   * cached entrance result first, if any, followed by help results, so the list holds one or two
   * maps.
   */
  public List<Object> getComPlexSearchList(SearchEnterEvent evt)
  {
    Map<String, Object> keyMap = (Map)SerializationUtils.fromJsonString(evt.getText(), Map.class);
    String keyWord = (String)keyMap.get("content");
    String type = (String)keyMap.get("type");
    Long time = (Long)keyMap.get("time");
    
    List<Object> result = new ArrayList();
    Map<String, Object> searchMap = new HashMap();
    searchMap.put("type", type);
    searchMap.put("content", keyWord);
    searchMap.put("time", time);
    searchMap.put("titles", new String[] { ResManager.loadKDString("入口", "MainPagePlugin_29", "bos-portal-plugin", new Object[0]), 
      ResManager.loadKDString("帮助", "MainPagePlugin_30", "bos-portal-plugin", new Object[0]) });
    if ("1".equals(type))
    {
      searchMap.putAll(getAppInfo(keyWord));
      String o1String = SerializationUtils.toJsonString(searchMap);
      getPageCache().put("entrance", o1String);
    }
    else
    {
      String cacheEntrance = getPageCache().get("entrance");
      if (cacheEntrance != null)
      {
        Map oCacheMap = (Map)SerializationUtils.fromJsonString(cacheEntrance, Map.class);
        result.add(oCacheMap);
      }
      searchMap.putAll(getHelpInfo(keyWord));
    }
    result.add(searchMap);
    return result;
  }
  
  /**
   * Searches apps and menus by keyword and returns an "entrance" group whose single child, the
   * bills group, lists up to 100 permitted menus. Menus whose name equals the keyword exactly are
   * processed first, so they fill the list before partial matches.
   */
  private Map<String, Object> getAppInfo(String content)
  {
    List<Map<String, Object>> menuChilds = new ArrayList();
    Map typeMap = BizAppServiceHelp.searchAppAndMenu(content);
    List<Map> menuList = (List)typeMap.get("menus");
    if (!CollectionUtils.isEmpty(menuList))
    {
      logger.info("MainPagePlugin--menu--size:" + menuList.size());
      PortalUsableFuncUtil appUtil = new PortalUsableFuncUtil(logger, getView());
      Set<String> appNumbers = appUtil.getUserHasPerAppNumbers();
      Map<String, List<Map>> exactMenuAppIdGroup = (Map)menuList.stream().filter(menuDataMap -> content.equals(menuDataMap.get("name").toString())).collect(Collectors.groupingBy(menu -> menu.get("appId").toString()));
      if (!CollectionUtils.isEmpty(exactMenuAppIdGroup)) {
        filterPermAppInfo(exactMenuAppIdGroup, appNumbers, menuChilds);
      }
      Map<String, List<Map>> menuAppIdGroup = (Map)menuList.stream().filter(menuDataMap -> !content.equals(menuDataMap.get("name").toString())).collect(Collectors.groupingBy(menu -> menu.get("appId").toString()));
      
      filterPermAppInfo(menuAppIdGroup, appNumbers, menuChilds);
    }
    Map<String, Object> result = new HashMap();
    result.put("name", ResManager.loadKDString("入口", "MainPagePlugin_29", "bos-portal-plugin", new Object[0]));
    Map<String, Object> menuMap = new HashMap();
    menuMap.put("name", ResManager.loadKDString("单据", "MainPagePlugin_31", "bos-portal-plugin", new Object[0]));
    menuMap.put("childs", menuChilds);
    List<Map<String, Object>> resultChilds = new ArrayList();
    resultChilds.add(menuMap);
    result.put("childs", resultChilds);
    return result;
  }
  
  /**
   * Appends menus the user may open to menuChilds, grouped by app. An app counts only when it is
   * in the user's permitted app numbers and has metadata. A menu is then skipped when it is in
   * that app's no-permission set. Processing stops adding once 100 entries exist, counting entries
   * from earlier calls.
   */
  private void filterPermAppInfo(Map<String, List<Map>> menuAppIdGroup, Set<String> appNumbers, List<Map<String, Object>> menuChilds)
  {
    logger.info("MainPagePlugin--menugroup--size:" + menuAppIdGroup.size());
    Long userId = Long.valueOf(RequestContext.get().getUserId());
    Set<String> appIds = (Set)menuAppIdGroup.keySet().stream().map(appNum -> 
    {
      AppInfo appInfo = null;
      try
      {
        appInfo = AppMetadataCache.getAppInfo(appNum);
      }
      catch (Exception e)
      {
        logger.error("getAppInfo error", e);
      }
      // If the app lookup throws or finds nothing, the app is left out of the id set.
      return appInfo == null ? null : appInfo.getId();
    }).filter(id -> id != null).collect(Collectors.toSet());
    
    // The no-permission menus for all groups are fetched in one batch call, keyed by app id rather
    // than app number.
    Map<String, Set<String>> userNoPermMenus = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);
    menuAppIdGroup.forEach((appNum, menuIds) ->
    {
      // Returning from the lambda only skips this app; the 100 limit is checked again for each app
      // and each menu.
      if (menuChilds.size() >= 100) {
        return;
      }
      if (appNumbers.contains(appNum))
      {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        if (appInfo == null) {
          return;
        }
        Set<String> noPermMenus = (Set)userNoPermMenus.get(appInfo.getId());
        menuIds.forEach(map ->
        {
          if (menuChilds.size() >= 100) {
            return;
          }
          Object menuId = map.get("id");
          if ((menuId != null) && ((CollectionUtils.isEmpty(noPermMenus)) || (!noPermMenus.contains(menuId.toString()))))
          {
            Map<String, Object> menuChildMap = new HashMap();
            menuChildMap.put("name", map.get("name"));
            menuChildMap.put("subName", map.get("appName"));
            menuChildMap.put("subId", appNum);
            menuChildMap.put("id", menuId);
            menuChildMap.put("type", "form");
            menuChilds.add(menuChildMap);
          }
        });
      }
    });
  }
  
  /**
   * Queries the knowledge service for the keyword (page 1, 10 results, scope "knowledge", search
   * location) and returns a "help" group of children with description, title and URL. Any failure
   * is logged and returns the group with no children.
   */
  private Map<String, Object> getHelpInfo(String content)
  {
    String type = "";
    String domain = "";
    String module = "";
    
    String bizentity = "";
    String label = "";
    String labelName = "";
    String restrictIn = "";
    
    String authcode = "";
    String searchScope = "knowledge";
    
    int page = 1;
    int pageSize = 10;
    
    Map<String, Object> result = new HashMap();
    result.put("name", ResManager.loadKDString("帮助", "MainPagePlugin_30", "bos-portal-plugin", new Object[0]));
    List resultChilds = new ArrayList();
    result.put("childs", resultChilds);
    KnowledgeSearchParams searchParams = new KnowledgeSearchParams(type, domain, 
    
      module, bizentity, label, restrictIn, content, authcode, page, pageSize, Boolean.valueOf(true), searchScope);
    searchParams.setLocation(LocationConst.SEARCH.code());
    try
    {
      String response = KnowledgeServiceHelper.knowledgeSearch(searchParams);
      JSONObject jason = (JSONObject)JSON.parse(response);
      JSONArray contentJason = (JSONArray)jason.get("content");
      
      JSONObject eachContentJason = null;
      String title = null;
      String contentTxt = null;
      String url = null;
      for (Object eachContent : contentJason.toArray())
      {
        eachContentJason = (JSONObject)eachContent;
        title = (String)eachContentJason.get("title");
        
        contentTxt = (String)eachContentJason.get("description");
        
        type = (String)eachContentJason.get("entity-type");
        url = (String)eachContentJason.get("entityUrl");
        
        Map<String, String> childMap = new HashMap();
        if (contentTxt != null) {
          // HTML tags are removed with a non-greedy pattern, so "<p>Hi <b>you</b></p>" becomes "Hi
          // you".
          contentTxt = contentTxt.replaceAll("<.*?>", "");
        }
        childMap.put("name", contentTxt);
        
        childMap.put("subName", title);
        childMap.put("url", url);
        resultChilds.add(childMap);
      }
      result.put("childs", resultChilds);
      return result;
    }
    catch (Exception e)
    {
      logger.error(e);
    }
    return result;
  }
  
  /**
   * Responds to Enter in the search box with a result built from fixed text: an entrance group and
   * a help group, each with one localized entry. The JSON text is parsed and sent to the client as
   * showSearchResult.
   */
  public void search(SearchEnterEvent evt)
  {
    StringBuilder searchResult = new StringBuilder();
    searchResult.append(" [                                 ");
    searchResult.append("   {                               ");
    searchResult.append(ResManager.loadKDString("     'name':'入口',                    ", "MainPagePlugin_32", "bos-portal-plugin", new Object[0]));
    searchResult.append("     'childs':[                    ");
    searchResult.append("       {                           ");
    searchResult.append(ResManager.loadKDString("         'name': '应用',             ", "MainPagePlugin_33", "bos-portal-plugin", new Object[0]));
    searchResult.append("         'childs':[                ");
    searchResult.append("           {                       ");
    searchResult.append(ResManager.loadKDString("             'name': '基础资料',       ", "MainPagePlugin_34", "bos-portal-plugin", new Object[0]));
    searchResult.append(ResManager.loadKDString("             'application': '采购云', ", "MainPagePlugin_35", "bos-portal-plugin", new Object[0]));
    searchResult.append("             'applicationId': '',  ");
    searchResult.append("             'id': '001'           ");
    searchResult.append("           }                       ");
    searchResult.append("         ]                         ");
    searchResult.append("       }                           ");
    searchResult.append("     ]                             ");
    searchResult.append("   },                              ");
    searchResult.append("   {                               ");
    searchResult.append(ResManager.loadKDString("     'name':'帮助',                    ", "MainPagePlugin_36", "bos-portal-plugin", new Object[0]));
    searchResult.append("     'childs':[                    ");
    searchResult.append("       {                           ");
    searchResult.append(ResManager.loadKDString("         'name': '基础资料',           ", "MainPagePlugin_37", "bos-portal-plugin", new Object[0]));
    searchResult.append("         'id':'',                  ");
    searchResult.append(ResManager.loadKDString("         'application': '采购云',     ", "MainPagePlugin_38", "bos-portal-plugin", new Object[0]));
    searchResult.append("         'applicationId': ''       ");
    searchResult.append("       }                           ");
    searchResult.append("     ]                             ");
    searchResult.append("   }                               ");
    searchResult.append(" ]                                 ");
    
    Object searchResultJason = JSON.parse(searchResult.toString());
    IClientViewProxy clientViewProxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    clientViewProxy.addAction("showSearchResult", searchResultJason);
    Search searchap = (Search)getControl("searchap");
  }
  
  /**
   * Shows the pushed-message modal when the shared cache holds both a message and a title for this
   * cluster and account. The keys are the cluster name plus the account id followed by "_msgPush"
   * and "_msgTitlePush". A blank value under either key shows nothing.
   */
  private void messagePushByRefreshNewDate()
  {
    String accountId = Instance.getClusterName() + RequestContext.get().getAccountId();
    logger.info(String.format("MainPagePlugin.messagePushByRefreshNewDate.accountId:%s", new Object[] { accountId }));
    String messageCache = (String)cache.get(Instance.getClusterName() + RequestContext.get().getAccountId() + "_msgPush");
    
    String titleCache = (String)cache.get(Instance.getClusterName() + RequestContext.get().getAccountId() + "_msgTitlePush");
    if (StringUtils.isBlank(messageCache)) {
      return;
    }
    if (StringUtils.isBlank(titleCache)) {
      return;
    }
    showForm(messageCache, titleCache);
  }
  
  /**
   * Opens the message-push modal without a title bar, passing the message and title as custom
   * params.
   */
  private void showForm(String message, String tittle)
  {
    FormShowParameter fsp2 = new FormShowParameter();
    fsp2.setFormId("bos_messagepushlayput");
    fsp2.getOpenStyle().setShowType(ShowType.Modal);
    Map<String, Object> map = new HashMap();
    map.put("message", message);
    map.put("title", tittle);
    fsp2.setCustomParams(map);
    
    fsp2.setShowTitle(false);
    
    getView().showForm(fsp2);
  }
  
  /**
   * Prefixes a cache key type with "-": "login_ip_tip" becomes "login_ip_tip-".
   */
  private static String getKeyPrefix(String type)
  {
    return type + "-";
  }
  
  /**
   * Joins the prefixed type and the key, e.g. "login_ip_tip" and "A142" give "login_ip_tip-A142".
   */
  private static String conbineKey(String type, String key)
  {
    return getKeyPrefix(type) + key;
  }
  
  /**
   * Records new-portal use at most once per user per calendar day. The flag lives in the shared
   * cache and expires at the next midnight, so a user's first visit after that records again. At
   * 22:30:00, for example, midnight is 5400 seconds away, so the flag lives 5400 seconds.
   */
  private void newPortalDataCollectOneDay()
  {
    String key = "newportal_dataCollect_" + RequestContext.get().getCurrUserId();
    
    String dataCollectCache = (String)cache.get(key);
    if (StringUtils.isEmpty(dataCollectCache))
    {
      useNewPortalDataCollect();
      LocalDateTime midNight = LocalDateTime.now().plusDays(1L).withHour(0).withMinute(0).withSecond(0).withNano(0);
      long seconds = ChronoUnit.SECONDS.between(LocalDateTime.now(), midNight);
      
      // The seconds value becomes the int expiry argument of the cache put; it is below 86400, so
      // it always fits.
      cache.put(key, "true", Integer.parseInt(seconds + ""));
    }
  }
  
  /**
   * Builds a DataCollect event (project "cosmic", store "server_beacon", event "NewPortal_use")
   * and submits it with this view. A failure is only logged, while newPortalDataCollectOneDay
   * still sets the daily flag.
   */
  private void useNewPortalDataCollect()
  {
    DataCollect data = new DataCollect();
    
    data.setProjectId("cosmic");
    data.setStoreId("server_beacon");
    data.setEventName("NewPortal_use");
    data.setCreatTime(new Date());
    try
    {
      DataCollectServiceHelper.addData(data, getView());
    }
    catch (Exception e)
    {
      logger.error("useNewPortalDataCollect error", e);
    }
  }
}
