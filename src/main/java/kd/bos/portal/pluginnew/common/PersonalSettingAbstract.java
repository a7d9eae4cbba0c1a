/*
 * Drives a portal's personal-center panel in two layouts, picked by the subclass through
 * isNewPortal. The panel shows the current user's name, avatar, main department, account, org,
 * business partner, business role and a time-of-day proverb; the old layout also lists pending
 * tasks and unread messages. afterBindData, or the afterShowSlideBill custom event, fills the
 * model from services. registerListener routes clicks to click(), which opens modal forms or lists
 * tagged with CloseCallBack ids, and closedCallBack uses those ids to apply the returned org,
 * partner, role, tenant name or avatar. The page cache carries the chosen org id and the
 * theme-panel flag between requests.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.parameter.ParameterService;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.license.NextCloud;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.user.LanguageService;
import kd.bos.login.utils.ModeTypeUtils;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.util.CloudLadderSkipUtils;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalUserUtils;
import kd.bos.portal.util.TaskAndMsgUtil;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.sec.user.service.UserAuthCenterHelper;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;

public abstract class PersonalSettingAbstract extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Model field for the business role name; setSelectedBizRole also uses it as the select field
     * when loading a perm_busirole row.
     */
    public static final String BIZROLE = "bizrole";

    public static final String PERM_BUSIROLE = "perm_busirole";

    public static final String PERSONAL_SETTING_PLUGIN_6 = "PersonalSettingPlugin_6";

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Page-cache key holding "1" while the switch-theme panel is visible and "0" otherwise;
     * afterCreateNewData and showSwitchThemePanel write it, and switchTheme() reads it to toggle.
     */
    public static final String SWITCHTHEMEPANEL_SHOW = "switchthemepanelShow";


    public static final String ENABLE = "enable";

    public static final String DESCRIPTION = "description";

    public static final String GROUP_NUMBER = "group.number";

    public static final String NUMBER = "number";

    public static final String NUMBER_AND_KEYMAP = "numberAndKeymap";

    public static final String COLOR = "color";

    public static final String HEADPANEL = "headpanel";

    public static final String ISDEFAULT = "isdefault";

    /**
     * Shared key: it names the content field of each task or message map in showNotification and
     * showMessage.
     */
    public static final String CONTENT = "content";

    /**
     * Decides the layout, and nearly every handler branches on it. registerListener wires controls
     * by its answer, so it should give the same value for the whole life of a form instance.
     */
    public abstract boolean isNewPortal();

    /**
     * Receives the enabled themes from getEnableThemeListSort, ordered by createtime, each time
     * initUserInfo runs for a user it finds.
     */
    public abstract void initTheme(DynamicObject[] theme);

    /**
     * Receives either a control key starting with theme_ (old-layout clicks, through click) or the
     * raw event-args string of themecustomcontrol (through customEvent), so an implementation must
     * accept both forms.
     */
    public abstract void switchTheme(String value);

    /**
     * Runs first in afterCreateNewData, in both layouts, before any other setup.
     */
    public abstract void userCenterDisplay();

    private static Log logger = LogFactory.getLog(PersonalSettingAbstract.class);

    /**
     * Form id passed to the client closeSlideBill command when the blank panel is clicked.
     */
    private static final String BILL_PERSONAL_INFO_ID = "bos_portal_personalinfo";

    private static final String CLIENT_COMMAND_BILL_CLOSE = "closeSlideBill";

    private static final String BTN_SETTING = "btn_setting";

    private static final String BTN_ABOUT = "btn_about";

    private static final String BTN_LOGINOUT = "btn_loginout";

    private static final String BTN_NEWPORTAL = "btn_newportal";

    private static final String SVG_SWITCH_TENANT = "svg_switchtenant";

    private static final String SVG_SWITCH_ORG = "svg_switchorg";

    private static final String SVG_SWITCH_BUSPARTNER = "svg_switchbuspartner";

    private static final String SVG_SWITCH_BIZROLE = "svg_switchbizrole";

    public static final String SVG_SWITCH_THEME = "svg_switchtheme";

    private static final String NOTIFY_ENTITY = "notifyentity";

    private static final String LABEL_NOTIFYMORE = "notifymore";

    private static final String LABEL_NOTIFY_TITLE = "notifytitlelabel1";

    private static final String NOTIFY_PANEL = "notifypanel";

    private static final String BLANK_PANEL = "blankpanel";

    private static final String DATE_FORMAT = "MM-dd HH:mm";

    private static final String YEAR_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Used both as the formId in the fallback URL of showTaskForm and as the app main number when
     * the task app is opened.
     */
    private static final String WF_TASKCENTERHOME = "wf_msg_center";

    private static final String ENTITY_ID_PROVERBS = "bos_proverbs";
    private static final String MSG_ENTITY = "msgentity";

    private static final String LABEL_MSGMORE = "msgmore";

    private static final String LABEL_MSG_TITLE = "msgtitlelabel1";

    private static final String NOMSG_PANEL = "nomsgpanel";

    /**
     * Upper bound passed to the task and message queries, so each grid shows at most five rows.
     */
    private static final int DEFAULT_COUNT = 5;

    private static final String[] THEME_VECTORS = {"theme_blue", "theme_green", "theme_purple", "theme_orange", "theme_red"};

    private static final String[] THEME_VECTORS_SELECTED = {"theme_blue_selected", "theme_green_selected", "theme_purple_selected", "theme_orange_selected", "theme_red_selected"};

    /**
     * replaceHtmlLabel cuts text at the first occurrence of this tag and appends the "..." marker.
     */
    private static final String HTML_NEWLINE_LABEL = "<br/>";
    private static final String HTML_MORE_LABEL = "...";

    private static final String ICON_USER_CENTER = "icon_usercenter";
    private static final String SERVICE_PANEL = "servicepanel";

    /**
     * The same redirect value goes into the auth-code request and into the one-login URL built in
     * requestUserCenter.
     */
    private static final String REDIRECT_URI = "https://one.example/?category_code=C05";

    /**
     * 更换背景色颜色板前缀
     */
    public static final String KEY_THEME_FRONT = "theme_";

    /**
     * 更换背景色容器
     */
    public static final String KEY_THEME_PANEL = "theme_panel";
    /**
     * Loading animation shown in the mark and message image controls while their data waits for
     * the client callback.
     */
    private static final String LOADING_IMAGE_URL = "/images/pc/other/jcfwb_loading_100_100.gif";
    /**
     * Panels shown during loading and hidden again as soon as showNotification or showMessage
     * starts.
     */
    private static final String KEY_MARK_LOADING_PANEL = "markloadingpanel";
    private static final String KEY_MSG_LOADING_PANEL = "msgloadingpanel";
    private static final String KEY_MARK_IMAGE = "markloading";
    private static final String KEY_MSG_IMAGE = "msgloading";

    private static final String BTN_LANG = "btn_lang";
    private static final String BTN_OLDPORTAL = "btn_oldportal";
    public static final String BTN_USERCENTER = "btn_usercenter";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        userCenterDisplay();
        // The new layout only gets button tooltips; the business-role and new-portal visibility
        // checks and the theme-panel flag are set only for the old layout.
        if (this.isNewPortal()) {
            setToolTips();
        } else {
            // 是否显示“更换背景色”容器， 默认不显示
            this.getPageCache().put(SWITCHTHEMEPANEL_SHOW, "0");
            /**
             * 业务角色参数显示
             */
            bizRoleDisplay();
            /**
             * 新门户参数显示
             */
            newPortalDisplay();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Filling runs only when the form has no main view; when one exists, the same initUserInfo
        // path runs on the afterShowSlideBill custom event instead.
        if (getView().getMainView() == null) {
            initUserInfo();
            if (this.isNewPortal()) {
                // Values are already in the model, so the enclosing panel is refreshed once to
                // push them to the client.
                this.getView().updateView("flexpanelap");
            } else {
                initBizRole();
                // Starts the two-step task and message loading; the grids are filled later in
                // clientCallBack.
                showAllMsg();
                this.getView().updateView("flexpanelap1");
            }
        }
    }

    @Override
    public void clientCallBack(final ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the old layout uses client callbacks: sendAction queues a named callback, the
        // client echoes the name here, and the matching query fills its grid.
        if (!isNewPortal()) {
            // A missing event or an empty name is ignored rather than matched against the two
            // callback names.
            if (e == null || StringUtils.isEmpty(e.getName())) {
                return;
            }
            if ("showNotification".equals(e.getName())) {
                showNotification();
            }
            if ("showMessage".equals(e.getName())) {
                showMessage();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The org and partner switch icons and the about button are wired in both layouts.
        addVectorClickListener("svg_switchorg");
        addVectorClickListener("svg_switchbuspartner");
        //关于按钮统一事件监听
        addButtonClickListener(BTN_ABOUT);
        // Settings and logout are Vector controls in the new layout and Button controls in the old
        // one, so the same keys are registered through the helper for each type.
        if (isNewPortal()) { // 个人信息改版
            addVectorClickListener(BTN_LANG);
            addButtonClickListener(BTN_USERCENTER);
            addButtonClickListener(BTN_OLDPORTAL);
            addVectorClickListener(BTN_SETTING);
            addVectorClickListener(BTN_LOGINOUT);
        } else {
            addButtonClickListener(BTN_SETTING);
            addButtonClickListener(BTN_LOGINOUT);
            // 切换新界面按钮
            addButtonClickListener(BTN_NEWPORTAL);
            addVectorClickListener("svg_switchtenant");
            addVectorClickListener("svg_switchbizrole");
            addVectorClickListener("svg_switchtheme");
            // 界面右上角图标添加点击事件
            Container container = this.getControl(SERVICE_PANEL);
            if (container != null) {
                container.addClickListener(this);
            }
            addContainerClickListener();
            Label notifyMore = this.getControl(LABEL_NOTIFYMORE);
            if (notifyMore != null) {
                notifyMore.addClickListener(this);
            }
            Label notifyTitle = this.getControl(LABEL_NOTIFY_TITLE);
            if (notifyTitle != null) {
                notifyTitle.addClickListener(this);
            }
            // Row clicks on both grids go to entryRowClick, which tells them apart by entry key.
            EntryGrid notifyGrid = this.getControl(NOTIFY_ENTITY);
            if (notifyGrid != null) {
                notifyGrid.addRowClickListener(this);
            }
            Label msgMore = this.getControl(LABEL_MSGMORE);
            if (msgMore != null) {
                msgMore.addClickListener(this);
            }

            Label msgTitle = this.getControl(LABEL_MSG_TITLE);
            if (msgTitle != null) {
                msgTitle.addClickListener(this);
            }
            EntryGrid msgGrid = this.getControl(MSG_ENTITY);
            if (msgGrid != null) {
                msgGrid.addRowClickListener(this);
            }
        }
    }

    private void addContainerClickListener() {
        Container notifyPanel = this.getControl(NOTIFY_PANEL);
        if (notifyPanel != null) {
            notifyPanel.addClickListener(this);
        }
        // The blank panel's click is handled in click(), where it sends the close command for the
        // personal info slide bill.
        Container container = this.getControl(BLANK_PANEL);
        if (null != container){
            container.addClickListener(this);
        }
    }

    /**
     * 按钮点击事件监听
     * @param key
     */
    private void addButtonClickListener(String key) {
        // getControl returns null when the key is missing from the form, so a missing button is
        // skipped.
        Button btn = this.getControl(key);
        if (btn != null) {
            btn.addClickListener(this);
        }
    }

    /**
     * 上角图标事件监听
     * @param key
     */
    private void addVectorClickListener(String key) {
        Vector vector = this.getControl(key);
        if (vector != null) {
            vector.addClickListener(this);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // On afterShowSlideBill the user info is reloaded; the old layout also reloads the role
        // and restarts message loading between a showLoading and hideLoading pair.
        if ("afterShowSlideBill".equals(e.getKey())) {
            initUserInfo();
            if (!isNewPortal()) {
                this.getView().showLoading(null);
                initBizRole();
                // 设置用户中心图标
                Image image = this.getControl("icon_usercenter");
                if (image != null) {
                    // The old layout's user-center icon is reset to a fixed 24x24 image path each
                    // time the panel is shown.
                    image.setUrl("/icons/pc/other/grzx_yhzx_24_24.png");
                }
                showAllMsg();
                this.getView().hideLoading();
            }
        } else if ("langcustomcontrol".equals(e.getKey())) { //切换语言
            switchLang(e.getEventArgs());
        } else if ("themecustomcontrol".equals(e.getKey())) { //切换换肤
            switchTheme(e.getEventArgs());
        }
    }

    private void switchLang(String args) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(args)) {
            return;
        }
        // Args must be a JSON object; its key entry holds the chosen language number.
        Map<String, Object> map = SerializationUtils.fromJsonString(args, Map.class);
        if (map.get("key") == null) {
            return;
        }
        String lang = map.get("key").toString();
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(lang)) {
            // Choosing the language already in use, compared without case, does nothing and shows
            // no prompt.
            if (lang.equalsIgnoreCase(RequestContext.get().getLang().name())) {
                return;
            }
            // The language number is the callback id, so confirmCallBack gets it back from
            // getCallBackId after the user answers.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(lang, this);
            this.getView().showConfirm(ResManager.loadKDString("切换语言需要刷新后生效，是否刷新？", "PersonalSettingNewPlugin_3", BOS_PORTAL_PLUGIN), MessageBoxOptions.YesNo, callBackListener);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only an explicit No aborts; any other result goes on to switch the language.
        if (MessageBoxResult.No == messageBoxClosedEvent.getResult()) {
            return;
        }
        // The session language is edited first, then the client reopens the full context path in
        // the same window (openStyle 0), so the page reloads in the new language.
        switchLanguage(messageBoxClosedEvent.getCallBackId());
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>(2);
        RequestContext context = RequestContext.get();
        mpURL.put("url", context.getClientFullContextPath());
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    private void switchLanguage(String sysLang) {
        RequestContext rc = RequestContext.get();
        if(rc == null){
            return;
        }
        // This check is case-sensitive against the enum name, while the check in switchLang
        // ignores case.
        if (!sysLang.equals(rc.getLang().name())) {
            boolean needChange = false;
            // The variable first holds the tenant code for the account lookup and is reused for
            // the global session id below.
            String sessionId = rc.getTenantCode();
            Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(), sessionId);
            List<Language> languageList = LanguageService.getAllLanguage(currentCenter);
            // The session is edited only if the number matches, ignoring case, one of the
            // account's languages; an unknown number leaves the session language unchanged.
            for (Language langObj : languageList) {
                if (sysLang.equalsIgnoreCase(langObj.getNumber())) {
                    needChange = true;
                    break;
                }
            }
            if (needChange) {
                sessionId = rc.getGlobalSessionId();
                SessionManager.editSessionValue(sessionId, "language", sysLang);
            }
        } else {
            return;
        }
    }

    /**
     * 处理新建控件事件
     * @param e
     */
    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        if (!isNewPortal()) {
            String key = e.getKey();
            // Controls whose key starts with theme_ are built on demand as Vectors with this
            // plugin as click listener, so dynamically added theme swatches reach click(), which
            // passes the key to switchTheme.
            if(key.startsWith(KEY_THEME_FRONT)){
                Vector vector = new Vector();
                vector.setKey(key);
                vector.setView(this.getView());
                vector.addClickListener(this);
                e.setControl(vector);
            }
        }
    }

    private void initBizRole() {
        String userIdStr = RequestContext.get().getUserId();
        Long userId = Long.valueOf(userIdStr);
        String selBizRole = UserBizRoleCache.getSelBizRole(userId);
        // An empty selected-role string shows the localized "none" text instead of loading a role.
        if (selBizRole.equals("")) {
            this.getModel().setValue(BIZROLE, ResManager.loadKDString("无", "PersonalSettingPlugin_0", BOS_PORTAL_PLUGIN));
            return;
        }
        Long bizRoleId = Long.valueOf(selBizRole);
        // Loads the selected role by id and shows its name in the bizrole field.
        DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, PERM_BUSIROLE);
        String bizRoleName = bizRole.get("name").toString();
        this.getModel().setValue(BIZROLE, bizRoleName);
    }

    private void initUserInfo() {
        String userIdStr = RequestContext.get().getUserId();
        long userId = Long.parseLong(userIdStr);
        // The entry entity is selected so the main department can be read from the user's job
        // entries below.
        String selectFields = "id, name, picturefield, ispartjob, dpt, position,"
                + "entryentity";
        // Only an enabled user matches; if none is found, only the context user name is shown, and
        // the avatar, proverb, account, themes, org and partner setup are all skipped.
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        QFilter[] filters = {idFilter, enableFilter};
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
        if (userObj == null) {
            this.getModel().setValue("user", RequestContext.get().getUserName());
            return;
        }
        Image icon = this.getControl("icon");
        String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
        icon.setUrl(imageUrl);
        this.getModel().setValue("user", userObj.getString("name"));
        DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");
        if (entryCol != null && !entryCol.isEmpty()) {
            // The first entry with ispartjob false decides the main org; the loop stops there even
            // if that entry has no department, in which case mainorg stays unset.
            for (DynamicObject entry : entryCol) {
                if (!entry.getBoolean("ispartjob")) {
                    DynamicObject dpt = entry.getDynamicObject("dpt");
                    if (dpt != null) {
                        this.getModel().setValue("mainorg", dpt.get("name"));
                    }
                    break;
                }
            }
        }
        // genProverbs may return null, which clears the proverbs field.
        this.getModel().setValue("proverbs", genProverbs());
        logger.info("genProverbs()::" + genProverbs());
        this.getModel().setValue("account", getAccountName());
        // 获取启用的主题信息列表
        QFilter[] themeFilters = {new QFilter(ENABLE, "=", "1")};
        DynamicObject[] theme = getEnableThemeListSort();
        //云之家特色版 不显示切换主题
        Boolean visible = !YZJSpecialEditionUtils.isOpenYunzhiJiaSetting();
        this.getView().setVisible(visible, new String[]{"flexpanelap112"});
        initTheme(theme);
        // 获取多语言信息列表
        if (this.isNewPortal()) {
            this.initLang();
        }
        // The user's base type is read once here and passed on to decide whether the
        // business-partner row shows.
        Integer type = getType(userId);
        // 初始化组织名称
        initOrg(userId);
        // 初始化商务伙伴名称
        initBusPartner(type);
    }

    /**
     * Protected so subclasses can change the theme source; it returns enabled bas_uitheme rows
     * ordered by createtime, with the fields initTheme needs.
     */
    protected DynamicObject[] getEnableThemeListSort(){
        QFilter[] themeFilters = {new QFilter(ENABLE, "=", "1")};
        DynamicObject[] theme = BusinessDataServiceHelper.load("bas_uitheme", "id,number, name, version,thumbnail,color,background,content,isdefault", themeFilters, "createtime");
        return theme;
    }

    /**
     * Returns null when the service gives no map or an empty one. initBusPartner then compares
     * "null" with "100", which does not match, so the partner row is not hidden for that reason.
     */
    private Integer getType(Long userId) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
        if (types != null && types.size() > 0) {
            Integer type = types.get(userId);
            return type;
        }
        return null;
    }

    private String[] getThemeKeys(){
        DynamicObject[] theme = UserServiceHelper.getDefaultUIThemeNumAndVerList();
        String[] themeArr = new String[theme.length];
        for(int i = 0; i < theme.length; i++){
            String number = (String) theme[i].get(NUMBER);
            themeArr[i] = KEY_THEME_FRONT + number;
        }

        return themeArr;
    }

    private void newPortalDisplay() {
        boolean enableNewPortal = ParameterService.enableNewPortal();
        // When the new-portal parameter is off, the old layout hides its switch-to-new-portal
        // button.
        if (!enableNewPortal) {
            // 新界面按钮不显示
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_newportal"});
        }
    }

    private void bizRoleDisplay() {
        Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
        Object isEnableSingleBizRole = paramMap.get("isenablesinglebizrole");
        // The business-role row stays visible only when the parameter parses as true, ignoring
        // case. For example "TRUE" shows it, while a blank value or "yes" hides it.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(isEnableSingleBizRole) || !Boolean.parseBoolean(isEnableSingleBizRole.toString())) {
            // 切换业务角色不显示
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap113"});
        }
    }

    private String genProverbs() {
        Object tabKey = null;
        try {
            // If reading the parameter throws, the error is logged, tabKey stays null and proverbs
            // are shown.
            tabKey = SystemParamServiceHelper.getPublicParameter("hide_proverbs");
        } catch (Exception e) {
            logger.error("SystemParamServiceHelper.getPublicParamete:::" + tabKey);
        }
        logger.info("hide_proverbs::" + tabKey);
        // Only a Boolean true hides proverbs; a String "true" would not match the instanceof
        // check.
        if (tabKey instanceof Boolean && ((Boolean) tabKey).booleanValue()) {
            return null;
        }
        DynamicObject[] provObj = null;
        String selectProperties = DESCRIPTION;
        SecureRandom r = new SecureRandom();
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        String[] proverbs = null;
        // Hour buckets: 6 to 11 uses group "moring", 12 uses "noon", 13 to 17 uses "afternoon",
        // and everything else (18 to 23 and 0 to 5) uses "night". For example 12:40 gives noon and
        // 05:10 gives night.
        if (hour >= 6 && hour < 12) {
            QFilter f = new QFilter(GROUP_NUMBER, "=", "moring");
            QFilter f1 = new QFilter(ENABLE, "=", "1");
            QFilter[] filters = {f, f1};
            provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
        } else if (hour >= 12 && hour < 13) {
            QFilter f = new QFilter(GROUP_NUMBER, "=", "noon");
            QFilter f1 = new QFilter(ENABLE, "=", "1");
            QFilter[] filters = {f, f1};
            provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
        } else if (hour >= 13 && hour < 18) {
            QFilter f = new QFilter(GROUP_NUMBER, "=", "afternoon");
            QFilter f1 = new QFilter(ENABLE, "=", "1");
            QFilter[] filters = {f, f1};
            provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
        } else {
            QFilter f = new QFilter(GROUP_NUMBER, "=", "night");
            QFilter f1 = new QFilter(ENABLE, "=", "1");
            QFilter[] filters = {f, f1};
            provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
        }
        // With no enabled proverb in the chosen group the method returns null, so the field is
        // cleared.
        if (provObj == null || provObj.length == 0) {
            return null;
        }
        proverbs = new String[provObj.length];
        for (int i = 0; i < provObj.length; i++) {
            proverbs[i] = provObj[i].getString(DESCRIPTION);
        }
        // A single row is returned directly without drawing a random number.
        if (proverbs.length == 1) {
            return proverbs[0];
        }
        // nextInt(n) gives an index from 0 to n-1, so each loaded proverb is equally likely.
        return proverbs[r.nextInt(proverbs.length)];
    }

    private void deleteContrals(Container iconPanel, DynamicObject[] theme) {
        //根据主题编码删除容器下对应的控件
        for (DynamicObject dynamicObject : theme) {
            String number = (String) dynamicObject.get(NUMBER);
            iconPanel.deleteControls(new String[]{KEY_THEME_FRONT+number});
        }
    }

    private void initOrg(long userId) {
        // When the org manage mode is 1, the org row flexpanelap111 is hidden and no org is
        // resolved.
        final boolean isSingOrg = OrgUnitServiceHelper.getOrgmanageMode() == 1;
        if (isSingOrg) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap111"});
            return;
        }
        // The org from processChangeLoginOrg wins when it is non-null and non-zero; its name goes
        // to the model and its id to the page cache.
        Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(String.valueOf(userId), null);
        if (newOrgId != null && !newOrgId.equals(0L)) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
            if (orgObj != null) {
                this.getModel().setValue("org", orgObj.getLocaleString("name"));
                // The cached org id is later passed to the settings form by
                // showPersonInformationFrom and replaced by switchOrg.
                this.getPageCache().put("org", orgObj.getPkValue().toString());
            }
            return;
        }
        // Fallback: resetHasPermLoginOrg is tried with the context org, and if it returns null a
        // non-zero context org is used. For example null with context org 100 shows org 100.
        long curLoginOrgId = RequestContext.get().getOrgId();
        newOrgId = UserHasPermOrgCache.resetHasPermLoginOrg(userId, curLoginOrgId);
        if (newOrgId == null && curLoginOrgId != 0L) {
            newOrgId = curLoginOrgId;
        }
        if (newOrgId != null && !newOrgId.equals(0L)) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
            if (orgObj != null) {
                this.getModel().setValue("org", orgObj.getLocaleString("name"));
                this.getPageCache().put("org", orgObj.getPkValue().toString());
            }
        } else {
            this.getModel().setValue("org", "");
            this.getPageCache().put("org", "");
        }
    }

    private void initBusPartner(Integer type) {
        boolean enableSwitchBizPartner = false;
        // Any failure reading the parameter leaves the partner switch disabled and is only logged.
        try {
            SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
            Object enable_switch_bizpartner = systemParamService.loadPublicParameterFromCache("enable_switch_bizpartner");
            if (enable_switch_bizpartner != null && Boolean.parseBoolean(enable_switch_bizpartner.toString())) {
                enableSwitchBizPartner = true;
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        // The partner row is hidden when switching is disabled or when the user's base type is
        // 100.
        if (!enableSwitchBizPartner || "100".equals(String.valueOf(type))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelbuspartner"});
            return;
        }
        String name = PortalUserUtils.getBusPartnerName(RequestContext.get().getBizPartnerId());
        // The partner name is set only when the lookup returns a non-empty name; otherwise the
        // field keeps its value.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(name)) {
            this.getModel().setValue("buspartner", name);
        }
    }

    private String getAccountName() {
        // Returns an empty string when no account matches the context account id.
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        if (account != null) {
            return account.getAccountName();
        }
        return "";
    }

    @Override
    public void click(final EventObject evt) {
        if (evt.getSource() instanceof Control) {
            Control c = (Control) evt.getSource();
            String key = c.getKey();
            // Theme swatch keys are handled before the switch; the new layout ignores them here
            // and takes theme changes through themecustomcontrol.
            if (key.startsWith(KEY_THEME_FRONT)) {
                if (!isNewPortal()) {
                    switchTheme(key);
                }
                return;
            }
            switch (key) {
                case BTN_USERCENTER:
                // requestUserCenter returns false only when a required setting is blank; every
                // other outcome returns true after it has shown its own message or opened the
                // page.
                case "servicepanel":
                    // 跳转用户中心
                    if (!requestUserCenter()) {
                        this.getView().showConfirm(ResManager.loadKDString("无法登陆用户中心，请联系管理员", "PersonalSettingPlugin_2", BOS_PORTAL_PLUGIN), MessageBoxOptions.OK);
                        return;
                    }
                    break;
                case BTN_SETTING:
                    showPersonInformationFrom();
                    // In the new layout the personal center slide panel is closed after the
                    // settings form opens.
                    if (isNewPortal()) {
                        closePersonalCenter();
                    }
                    break;
                case BTN_LANG:
                case BTN_ABOUT:
                    showAboutForm();
                    if (isNewPortal()) {
                        closePersonalCenter();
                    }
                    break;
                case BTN_LOGINOUT:
                    loginout();
                    break;
                case BTN_NEWPORTAL:
                    this.showNewPortal();
                    break;
                case BTN_OLDPORTAL:
                    this.backToOldVersion();
                    break;
                // Each switch opens a list or form whose CloseCallBack id equals this key, so
                // closedCallBack can apply the result.
                case SVG_SWITCH_TENANT:
                    showSwitchTenant();
                    break;
                case SVG_SWITCH_ORG:
                    showSwitchOrg();
                    break;
                case SVG_SWITCH_BUSPARTNER:
                    showSwitchBusPartner();
                    break;
                case SVG_SWITCH_BIZROLE:
                    showSwitchBizRole();
                    break;
                case SVG_SWITCH_THEME:
                    switchTheme();
                    break;
                // The "more" link and the title open the task center with id 0; tab 1 is tasks and
                // tab 2 is messages.
                case LABEL_NOTIFYMORE:
                    showTaskForm(0, 1);
                    break;
                case LABEL_NOTIFY_TITLE:
                    showTaskForm(0, 1);
                    break;
                case LABEL_MSGMORE:
                    showTaskForm(0, 2);
                    break;
                case LABEL_MSG_TITLE:
                    showTaskForm(0, 2);
                    break;
                case BLANK_PANEL:
                    // 关闭单据视图
                    getView().executeClientCommand(CLIENT_COMMAND_BILL_CLOSE, new Object[]{BILL_PERSONAL_INFO_ID});
                    break;
                default:
            }
        }
    }

    /**
     * 关闭个人中心
     */
    private void closePersonalCenter() {
        // Sends a showSlideBill action with show false for the personal center form, which closes
        // its slide panel on the client.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> o1 = new HashMap<>(1);
        o1.put("formId", "bos_portal_personalcenter");
        o1.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", o1);
    }

    /**
     * 新界面设置
     */
    private void setToolTips() {
        //设置
        Map<String, Object> settingMap = new HashMap<>();
        // Tooltips are set as the title metadata of each control, with text from ResManager so
        // they follow the current language.
        settingMap.put("title", ResManager.loadKDString("设置", "PersonalSettingNewPlugin_0", BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata(BTN_SETTING, settingMap);
        //退出
        Map<String, Object> logoutMap = new HashMap<>();
        logoutMap.put("title", ResManager.loadKDString("退出", "PersonalSettingNewPlugin_1", BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata(BTN_LOGINOUT, logoutMap);
        //语言
        Map<String, Object> langMap = new HashMap<>();
        langMap.put("title", ResManager.loadKDString("切换语言", "PersonalSettingNewPlugin_2", BOS_PORTAL_PLUGIN));
        // The language tooltip goes to the custom control langcustomcontrol, not to the BTN_LANG
        // key.
        this.getView().updateControlMetadata("langcustomcontrol", langMap);
        //组织
        Map<String, Object> orgMap = new HashMap<>();
        orgMap.put("title", ResManager.loadKDString("切换组织", "PersonalSettingNewPlugin_4", BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata(SVG_SWITCH_ORG, orgMap);
        //商务伙伴
        Map<String, Object> buspartnerMap = new HashMap<>();
        buspartnerMap.put("title", ResManager.loadKDString("切换商务伙伴", "PersonalSettingNewPlugin_5", BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata(SVG_SWITCH_BUSPARTNER, buspartnerMap);
    }

    @Override
    public void entryRowClick(final RowClickEvent evt) {
        // Both grids are card entries; the notify grid passes its row's taskid to tab 1, and any
        // other grid passes its row's messageid to tab 2.
        CardEntry cardEntry = (CardEntry) evt.getSource();
        if (NOTIFY_ENTITY.equals(cardEntry.getEntryKey()))  {
            DynamicObject taskObj = (DynamicObject) getModel().getEntryRowEntity(NOTIFY_ENTITY, evt.getRow());
            long taskId = 0;
            // A missing row entity leaves the id at 0, which opens the center the same way as the
            // "more" links.
            if (taskObj != null) {
                taskId = taskObj.getLong("taskid");
            }
            showTaskForm(taskId, 1);
        } else {
            DynamicObject msgObj = (DynamicObject) getModel().getEntryRowEntity(MSG_ENTITY, evt.getRow());
            long messageId = 0;
            if (msgObj != null) {
                messageId = msgObj.getLong("messageid");
            }
            showTaskForm(messageId, 2);
        }
    }

    private void showPersonInformationFrom() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_personalsettings");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes both the displayed org name and the cached org id; the close callback id
        // personInfo leads to updateUserImage.
        parameter.setCustomParam("orgName", this.getModel().getValue("org"));
        parameter.setCustomParam("org", this.getPageCache().get("org"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "personInfo");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void showAboutForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_portal_about_new");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // Mode type 2 gets a fixed height of 456px. Otherwise the height is 346px for the
        // education edition or when fewer than two versions exist, and the form's own height in
        // every other case.
        int modelType = licenseService.getModeType();
        if (modelType == 2) {
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("456px");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        } else {
            int count = VersionService.getVersionCount();
            //教育版 个人信息 移除版本支持信息
            if (ModeTypeUtils.isEducation() || count < 2) {
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("346px");
                parameter.getOpenStyle().setInlineStyleCss(styleCss);
            }
        }
        this.getView().showForm(parameter);
    }

    private void loginout() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>();
        // The logout address is relative and opens in the same window (openStyle 0), which
        // replaces the current page.
        String logoutUrl = "auth/logout.do";
        mpURL.put("url", logoutUrl);
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    private void showNewPortal() {
        boolean enableNewPortal = ParameterService.enableNewPortal();
        // With the parameter off, a message is shown instead of refreshing; backToOldVersion makes
        // the same refresh call with false.
        if (!enableNewPortal) {
            this.getView().showMessage(ResManager.loadKDString("新门户功能暂未开启，请先联系管理员开启", "PersonalSettingPlugin_21", BOS_PORTAL_PLUGIN));
            return;
        }
        NewPortalUtils.refreshPortal(this.getView(), true);
    }

    private void showSwitchTenant() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pc_main_switchtenant");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tenant form returns a map whose name entry closedCallBack shows as the account.
        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_TENANT);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void showSwitchBusPartner() {
        final ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_bizpartner", false, 0, Boolean.valueOf(true));
        parameter.setFormId("pc_main_switchpartner");
        parameter.setCaption(ResManager.loadKDString("切换商务伙伴", "PersonalSettingPlugin_18", BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_BUSPARTNER);
        parameter.setCloseCallBack(closeCallBack);
        long lUserId = Long.parseLong(RequestContext.get().getUserId());
        // The user's partner ids both limit the list and decide whether the current partner can be
        // preselected.
        List<Long> ids = UserServiceHelper.getBizPartnerByUserId(lUserId);
        setSwitchBusPartnerFilters(parameter, ids);
        setSelectedBusPartner(parameter, ids);
        getView().showForm(parameter);
    }

    private void showSwitchOrg() {
        final ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", false, 0, Boolean.valueOf(true));
        parameter.setFormId("pc_main_switchorg");
        parameter.setCaption(ResManager.loadKDString("切换组织", "PersonalSettingPlugin_20", BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_ORG);
        parameter.setCloseCallBack(closeCallBack);
        // Filters are added before the preselection, so the preselected row comes from the same
        // filtered set.
        setSwitchOrgFilters(parameter);
        setSelectedOrg(parameter);
        this.getView().showForm(parameter);
    }

    private void showSwitchBizRole() {
        final ListShowParameter parameter = ShowFormHelper.createShowListForm(PERM_BUSIROLE, false, 0, Boolean.valueOf(true));
        parameter.setFormId("perm_switchbizrole");
        parameter.setCaption(ResManager.loadKDString("切换业务角色", PERSONAL_SETTING_PLUGIN_6, BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_BIZROLE);
        parameter.setCloseCallBack(closeCallBack);
        setSwitchBizRoleFilters(parameter);
        setSelectedBizRole(parameter);
        this.getView().showForm(parameter);
    }

    private void setSwitchOrgFilters(final ListShowParameter parameter) {
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
        long lUserId = Long.parseLong(RequestContext.get().getUserId());
        // Only orgs the user may switch to are listed.
        HasPermOrgResult hasPermOrgResult = UserServiceHelper.getUserChangeAbleOrg(lUserId, true);
        QFilter orgFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
        qFilters.add(orgFilter);
        // The structure.view values 15 and 1 are also used in setSelectedOrg, so a preselected org
        // satisfies the same view filter as the list.
        ArrayList<Long> list = new ArrayList<Long>(2);
        list.add(15L);
        list.add(1L);
        QFilter viewFilter = new QFilter("structure.view", "in", list);
        qFilters.add(viewFilter);
    }

    private void setSwitchBusPartnerFilters(final ListShowParameter parameter, List<Long> ids) {
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
        QFilter filter = new QFilter("id", "in", ids);
        qFilters.add(filter);
    }

    private void setSwitchBizRoleFilters(ListShowParameter parameter) {
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Only the user's own business roles are listed.
        QFilter bizRoleFilter = new QFilter("id", "in", UserBizRoleCache.getUserBizRoles(userId));
        qFilters.add(bizRoleFilter);
    }

    private void setSelectedOrg(ListShowParameter parameter) {
        long orgId = RequestContext.get().getOrgId();
        // With no org in the context there is nothing to preselect.
        if (orgId == 0L) {
            return;
        }
        QFilter orgFilter = new QFilter("id", "=", orgId);
        ArrayList<Long> list = new ArrayList<Long>(2);
        list.add(15L);
        list.add(1L);
        QFilter viewFilter = new QFilter("structure.view", "in", list);
        QFilter[] filters = {viewFilter, orgFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", filters);
        // An org not found under the view filter is left unselected rather than preselecting a row
        // the list does not show.
        if (dynamicObject == null) {
            return;
        }
        parameter.setSelectedRow(dynamicObject.getPkValue());
    }

    private void setSelectedBusPartner(ListShowParameter parameter, List<Long> ids) {
        Long busPartnerId = RequestContext.get().getBizPartnerId();
        logger.info("上下文商务伙伴id：" + busPartnerId);
        // The context partner is preselected only when it is one of the user's allowed partners.
        if (busPartnerId != null && ids.contains(busPartnerId)) {
            parameter.setSelectedRow(busPartnerId);
        }
    }

    private void setSelectedBizRole(ListShowParameter parameter) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String selBizRole = UserBizRoleCache.getSelBizRole(userId);
        // An empty selection is stored back as null before returning, and no row is preselected.
        if (selBizRole.equals("")) {
            UserBizRoleCache.setSelBizRole(userId, null);
            return;
        }
        QFilter[] filters = {new QFilter("id", "=", Long.parseLong(selBizRole))};
        // Only the primary key of the loaded row is used, to mark the current role in the list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("perm_busirole", BIZROLE, filters);
        if (dynamicObject == null) {
            return;
        }
        parameter.setSelectedRow(dynamicObject.getPkValue());
    }

    private void switchTheme() {
        String showFlag = this.getPageCache().get(SWITCHTHEMEPANEL_SHOW);
        // Toggles the panel. For example, flag "1" hides it and stores "0"; any other value,
        // including no entry, shows it and stores "1".
        if ("1".equals(showFlag)) {
            this.showSwitchThemePanel(false);
        } else {
            this.showSwitchThemePanel(true);
        }
    }

    // 获取默认皮肤
    private DynamicObject getDefaultTheme(DynamicObject[] themes) {
        for (DynamicObject dynamicObject : themes) {
            Boolean isDefault = (Boolean) dynamicObject.get(ISDEFAULT);
            if (isDefault) {
                return dynamicObject;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private Map<String, Object> getModifyTheme(DynamicObject theme) {
        String name = theme.get("name").toString();
        String content = (String) theme.get(CONTENT);
        Map<String, Object> themeMap = new HashMap<>();
        Map contentMap = (Map) JSON.parse(content);
        themeMap.put("name", name);
        themeMap.put(CONTENT, contentMap);
        return themeMap;
    }

    public void showSwitchThemePanel(boolean isVisible) {
        // Visibility and the cache flag change together so the next switchTheme() call sees the
        // real state.
        this.getView().setVisible(isVisible, new String[]{"switchthemepanel"});
        this.getPageCache().put(SWITCHTHEMEPANEL_SHOW, isVisible ? "1" : "0");
    }

    private void showAllMsg() {
        // Both steps only queue client callbacks; the queries run when the client echoes each name
        // back to clientCallBack.
        sendNotificationAction();
        sendMessageAction();
    }

    private void sendNotificationAction() {
        // Sets the loading animation, hides both the task list and its empty panel, and shows the
        // loading panel until showNotification runs.
        Image image = this.getControl(KEY_MARK_IMAGE);
        image.setUrl(LOADING_IMAGE_URL);
        this.getView().setVisible(Boolean.FALSE, new String[]{"taskflexpanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"markpanel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_MARK_LOADING_PANEL});
        sendAction("showNotification");
    }

    private void showNotification() {
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_MARK_LOADING_PANEL});
        String userId = RequestContext.get().getUserId();
        // At most DEFAULT_COUNT pending tasks for the current user are fetched.
        List<Map<String, Object>> notifyList = MessageCenterServiceHelper.getToHandleTasksMessage(Long.valueOf(userId), DEFAULT_COUNT);
        // With no tasks, markpanel is shown as the empty state and the grid is left as it was.
        if (notifyList == null || notifyList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"taskflexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"markpanel"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"taskflexpanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"markpanel"});
        // Old rows are deleted first, so repeated loads replace the list instead of adding to it.
        clearOldNotify(NOTIFY_ENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are written in bulk between beginInit and endInit, and the grid is then refreshed
        // once with updateView.
        model.beginInit();
        // Fields are declared in the same order as the values passed to addRow: id, title, text,
        // time.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("taskid", new Object[0]);
        vs.addField("notifytitle", new Object[0]);
        vs.addField("notification", new Object[0]);
        vs.addField("notifydate", new Object[0]);
        for (Map<String, Object> notifyMap : notifyList) {
            // The body is cut at the first line break tag and the handle state is appended after a
            // space. For example "Approve<br/>details" with state "Pending" becomes "Approve...
            // Pending".
            String notification = String.valueOf(notifyMap.get(CONTENT));
            notification = replaceHtmlLabel(notification);
            Object handlestate = notifyMap.get("handlestate");
            if (handlestate != null) {
                notification += " " + handlestate;
            }
            Object notifydate = notifyMap.get("time");
            // A Date time becomes display text through caculateTime; any other value is stored
            // unchanged.
            if (notifydate instanceof Date) {
                notifydate = TaskAndMsgUtil.caculateTime((Date) notifydate);
            }
            vs.addRow(new Object[]{notifyMap.get("id"), notifyMap.get("title"), notification, notifydate});
        }
        model.batchCreateNewEntryRow(NOTIFY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(NOTIFY_ENTITY);
    }

    private void sendAction(String name) {
        // Asks the client for an immediate (duration 0) asynchronous callback carrying the given
        // name back to clientCallBack.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    private String replaceHtmlLabel(String content) {
        // Returns text with no tag unchanged. A leading tag is stripped and the rest checked
        // again, so "<br/><br/>Hi<br/>more" gives "Hi...". Otherwise the text before the first tag
        // plus "..." is returned.
        int labelIndex = content.indexOf(HTML_NEWLINE_LABEL);
        if (labelIndex == -1) {
            return content;
        }
        if (labelIndex == 0) {
            return replaceHtmlLabel(content.substring(HTML_NEWLINE_LABEL.length()));
        }
        return kd.bos.dataentity.utils.StringUtils.substringBefore(content, HTML_NEWLINE_LABEL) + HTML_MORE_LABEL;
    }

    private void sendMessageAction() {
        // Mirrors sendNotificationAction for the unread-message area and its own loading and empty
        // panels.
        Image icon = this.getControl(KEY_MSG_IMAGE);
        icon.setUrl(LOADING_IMAGE_URL);
        this.getView().setVisible(Boolean.FALSE, new String[]{"msgflexpanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{NOMSG_PANEL});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_MSG_LOADING_PANEL});
        sendAction("showMessage");
    }

    private void showMessage() {
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_MSG_LOADING_PANEL});
        String userId = RequestContext.get().getUserId();
        // Unread messages, at most DEFAULT_COUNT; unlike tasks, this query takes the user id as a
        // string.
        List<Map<String, Object>> messageList = MessageCenterServiceHelper.getUnReadMessage(userId, DEFAULT_COUNT);
        // With no messages, nomsgpanel is shown as the empty state.
        if (messageList == null || messageList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"msgflexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{NOMSG_PANEL});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"msgflexpanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{NOMSG_PANEL});
        // Same replace-then-fill sequence as showNotification, but the time comes from createdate.
        clearOldNotify(MSG_ENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("messageid", new Object[0]);
        vs.addField("msgtitle", new Object[0]);
        vs.addField("message", new Object[0]);
        vs.addField("msgdate", new Object[0]);
        for (Map<String, Object> messageMap : messageList) {
            String notification = String.valueOf(messageMap.get(CONTENT));
            notification = replaceHtmlLabel(notification);
            Object handlestate = messageMap.get("handlestate");
            if (handlestate != null) {
                notification += " " + handlestate;
            }
            Object notifydate = messageMap.get("createdate");
            if (notifydate instanceof Date) {
                notifydate = TaskAndMsgUtil.caculateTime((Date) notifydate);
            }
            vs.addRow(new Object[]{messageMap.get("id"), messageMap.get("title"), notification, notifydate});
        }
        model.batchCreateNewEntryRow(MSG_ENTITY, vs);
        model.endInit();
        this.getView().updateView(MSG_ENTITY);
    }

    private void clearOldNotify(String entryentityName) {
        // Removes every row of the named entry so the following batch insert starts from an empty
        // grid.
        this.getModel().deleteEntryData(entryentityName);
    }

    private void showTaskForm(long id, int personCenterOpenType) {
        // Without a main view, the message center opens by URL in this view, and the id and tab
        // are not passed.
        if (this.getView().getMainView() == null) {
            this.getView().openUrl("#/dform?formId=" + WF_TASKCENTERHOME);
            return;
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> paramMap = new HashMap<>();
        // The slide panel is closed before the task app opens inside the main view.
        paramMap.put("close", Boolean.TRUE);
        proxy.addAction("showSlideBill", paramMap);
        Map<String, Object> map = new HashMap<>();
        map.put("view", this.getView());
        map.put("appmainnumber", WF_TASKCENTERHOME);
        map.put("appname", AppMetadataCache.getAppInfo("wftask").getName());
        Map<String, Object> customparameters = new HashMap<>(2);
        // tabType picks tasks (1) or messages (2), and messageId is the row id, or 0 to open the
        // list only.
        customparameters.put("tabType", personCenterOpenType);
        customparameters.put("messageId", id);
        map.put("customparameters", customparameters);
        OpenPageUtils.openApp("wftask", null, map, this.getView());
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A form closed without return data, such as a cancel, changes nothing; non-map data is
        // ignored as well.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            // The action id is the id given to CloseCallBack when the form was opened.
            switch (key) {
                case SVG_SWITCH_TENANT:
                    this.getModel().setValue("account", map.get("name"));
                    break;
                case SVG_SWITCH_ORG:
                    switchOrg(map);
                    break;
                case SVG_SWITCH_BUSPARTNER:
                    switchBusPartner(map);
                    break;
                case SVG_SWITCH_BIZROLE:
                    switchBizRole(map);
                    break;
                case "personInfo":
                    updateUserImage(map);
                    break;
                case SVG_SWITCH_THEME:
                    break;
                default:
            }
        }
    }

    private void updateUserImage(Map<String, Object> map) {
        Object userImage = map.get("userImage");
        logger.info("PersonalSettingAbstract--updateUserImage--userImage:" + userImage);
        String image;
        // Without a returned image, the current avatar path is read again; otherwise the returned
        // value is turned into a full URL.
        if (userImage == null) {
            image = ImageUtil.getCurrentUserAvatarPath(true);
        } else {
            image = ImageUtil.getFullImageUrl(userImage.toString());
        }
        Image icon = this.getControl("icon");
        icon.setUrl(image);
        this.getView().updateView("icon");
        // When a main view exists, its controls are updated and the form action is sent to it.
        IFormView mainView = this.getView().getMainView();
        if (mainView == null) {
            return;
        }
        // The main view may contain any of these three icon keys; missing ones are skipped in
        // updateIconImage.
        updateIconImage(mainView, image, "usericon");
        updateIconImage(mainView, image, "newusericon");
        updateIconImage(mainView, image, "usericonbrandup");
        this.getView().sendFormAction(mainView);
    }

    private void updateIconImage(final IFormView formView, final String image, final String icon) {
        // Updates and refreshes the icon only if the given view has a control with that key.
        Image usericon = formView.getControl(icon);
        if (usericon != null) {
            usericon.setUrl(image);
            formView.updateView(icon);
        }
    }

    private void switchOrg(final Map<String, Object> returnData) {
        // The returned map must hold a Long orgId and a Boolean setDefault, since both are unboxed
        // directly.
        long orgId = (Long) returnData.get("orgId");
        boolean setDefault = (Boolean) returnData.get("setDefault");
        // The default org is saved only when setDefault is true, but the session org is switched
        // every time.
        if (setDefault) {
            UserServiceHelper.setUserDefaultOrg(Long.parseLong(RequestContext.get().getUserId()), orgId);
        }
        UserServiceHelper.switchUserDefaultOrg(orgId);
        this.getModel().setValue("org", returnData.get("orgName"));
        // Keeps the cached id in step with the name for the next opening of the settings form.
        this.getPageCache().put("org", orgId + "");
    }

    private void switchBusPartner(final Map<String, Object> returnData) {
        long busPartnerId = (Long) returnData.get("busPartnerId");
        boolean setDefault = (Boolean) returnData.get("setDefault");
        // Setting a default saves the record and edits the session together; a failure shows a
        // message and leaves the displayed partner unchanged.
        if (setDefault) {
            try {
                setUserDefaultBusPartner(Long.parseLong(RequestContext.get().getUserId()), busPartnerId);
            } catch (Exception exception) {
                logger.info("切换商务伙伴并设为默认失败，原因：" + exception.getMessage());
                this.getView().showMessage(ResManager.loadKDString("切换商务伙伴失败。", "PersonalSettingPlugin_19", BOS_PORTAL_PLUGIN));
                return;
            }
        } else {
            // Without setDefault only the session's partner id changes, and no record is saved.
            SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "bizPartnerId", String.valueOf(busPartnerId));
        }
        this.getModel().setValue("buspartner", returnData.get("busPartnerName"));
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The whole page is refreshed so views built for the old partner reload.
        proxy.addAction("f5Refresh", null);
    }

    private void setUserDefaultBusPartner(long userID, long defaultId) throws Exception {
        DynamicObject defaultBusPartnerObj = PortalUserUtils.loadUserDefaultBusPartner(userID);
        // A bas_userdefaultorg record is created for the user when none exists, and then its
        // bizpartner is set.
        if (defaultBusPartnerObj == null) {
            defaultBusPartnerObj = BusinessDataServiceHelper.newDynamicObject("bas_userdefaultorg");
            defaultBusPartnerObj.set("user", userID);
        }
        defaultBusPartnerObj.set("bizpartner", defaultId);
        DynamicObject[] dataEntities = {defaultBusPartnerObj};
        // Save and session edit run in one required transaction; an exception marks it for
        // rollback and is rethrown to switchBusPartner, which reports it.
        try (TXHandle h = TX.beginRequired()) {
            try {
                SaveServiceHelper.save(dataEntities);
                SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "bizPartnerId", String.valueOf(defaultId));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private void backToOldVersion() {
        NewPortalUtils.refreshPortal(this.getView(), false);
    }

    private void initLang() {
        //获取所有的语言信息，包括名称和编码
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        CustomControl customControl = this.getControl("langcustomcontrol");
        List<Map<String, Object>> items = new ArrayList<>(enabledLangs.size());
        // The current language's enum name is compared exactly with each number to mark one item
        // as selected.
        String selectNum = RequestContext.get().getLang().name();
        for (EnabledLang enabledLang : enabledLangs) {
            Map<String, Object> map = new HashMap<>(16);
            String number = enabledLang.getNumber();
            LocaleString name = new LocaleString(enabledLang.getName());
            map.put("id", number);
            map.put("text", name);
            boolean isSelect = false;
            if (selectNum != null && selectNum.equals(number)) {
                isSelect = true;
            }
            map.put("isSelected", isSelect);
            items.add(map);
        }
        customControl.setData(items);
    }

    private void switchBizRole(final Map<String, Object> returnData) {
        Long bizRoleId = (Long) returnData.get("bizRoleId");
        // Without a returned role id, the displayed role stays unchanged.
        if (bizRoleId != null) {
            DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, PERM_BUSIROLE);
            String bizRoleName = bizRole.get("name").toString();
            this.getModel().setValue(BIZROLE, bizRoleName);
        }
    }


    /**
     * 跳转用户中心
     */
    private boolean requestUserCenter() {
        RequestContext requestContext = RequestContext.get();
        //云产品实例编码
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        logger.info(String.format("requestUserCenter.getprodInstCode:%s", prodInstCode));
        // 从nextcloud获取 跳转用户中心url 并重定向跳转
        String userCenterHost = NextCloud.CLOUD_URL;
        //即：userCenterClientId
        String clientId = NextCloud.CLIENT_ID;
        //即：userCenterClientSecret
        String secret = NextCloud.CLIENT_SECRET;
        //用户id
        String uid = requestContext.getUid();
        logger.info(String.format("requestUserCenter:prodInstCode:%s,userCenterHost:%s,clientId:%s,uid:%s", prodInstCode, userCenterHost, clientId, uid));
        // Returns false, which makes click() show its generic dialog, only when the cloud URL,
        // client id, secret or product instance code is blank.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(userCenterHost) || kd.bos.dataentity.utils.StringUtils.isBlank(clientId)
                || kd.bos.dataentity.utils.StringUtils.isBlank(secret) || kd.bos.dataentity.utils.StringUtils.isBlank(prodInstCode)) {
            return false;
        }
        // Two requests follow: an access token for the user, then an auth code made with that
        // token.
        Map<String, Object> accessTokenMap = UserAuthCenterHelper.getUserCenterAccessToken(clientId, secret, uid, prodInstCode, userCenterHost);
        if (!Objects.isNull(accessTokenMap) && !accessTokenMap.isEmpty()) {
            logger.info("PersonalSettingPlugin--getUserCenterAccessToken errcode:" + accessTokenMap.get("errcode"));
            // The error code is cast to Integer and unboxed in the comparisons below, so the
            // response must carry a numeric errcode.
            Integer errCode = (Integer) accessTokenMap.get("errcode");
            // Codes 3031, 403 and 400 each get their own message and reason text, and all of them
            // still return true.
            if (errCode == 3031) {
                String desc = ResManager.loadKDString("1.当前用户未在云平台激活，2.在云平台对应产品中未查询到当前用户", "PersonalSettingPlugin_13", BOS_PORTAL_PLUGIN);
                getView().showMessage(ResManager.loadKDString("用户没有用户中心的使用权限，请联系管理员", "PersonalSettingPlugin_10", BOS_PORTAL_PLUGIN),
                        ResManager.loadKDString("错误原因：", "PersonalSettingPlugin_12", BOS_PORTAL_PLUGIN) + desc, MessageTypes.Default);
                return true;
            } else if (errCode == 403) {
                String desc = ResManager.loadKDString("在云平台中未查询到当前用户", "PersonalSettingPlugin_14", BOS_PORTAL_PLUGIN);
                getView().showMessage(ResManager.loadKDString("用户没有用户中心的使用权限，请联系管理员", "PersonalSettingPlugin_10", BOS_PORTAL_PLUGIN),
                        ResManager.loadKDString("错误原因：", "PersonalSettingPlugin_12", BOS_PORTAL_PLUGIN) + desc, MessageTypes.Default);
                return true;
            } else if (errCode == 400) {
                String desc = ResManager.loadKDString("请求参数错误", "PersonalSettingPlugin_17", BOS_PORTAL_PLUGIN);
                getView().showMessage(ResManager.loadKDString("无法跳转到用户中心，请联系管理员，错误原因：用户中心无返回信息", "PersonalSettingPlugin_9", BOS_PORTAL_PLUGIN),
                        ResManager.loadKDString("错误原因：", "PersonalSettingPlugin_12", BOS_PORTAL_PLUGIN) + desc, MessageTypes.Default);
                return true;
            } else {
                Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
                // Success needs errcode 0 and a non-empty data map holding access_token; anything
                // else shows the empty-response message.
                if (errCode == 0 && !Objects.isNull(dataAcessToken) && !dataAcessToken.isEmpty()) {
                    Map<String, Object> authCodeInfo = UserAuthCenterHelper.getAuthCodeInfo((String) dataAcessToken.get("access_token"), userCenterHost, clientId, uid, REDIRECT_URI);
                    // Only an auth response with errcode 0 leads on; a non-empty map with another
                    // code shows the empty-auth-code message.
                    if (!authCodeInfo.isEmpty() && 0 == (int) authCodeInfo.get("errcode")) {
                        //正常情况下，返回授权码字符串，形如"2323b83762547","errcode":0
                        Map<String, Object> data = (Map<String, Object>) authCodeInfo.get("data");
                        String authCode = (String) data.get("auth_code");
                        // The cloud URL is used as the prefix as it stands, so the path joins
                        // correctly only if it ends with a slash.
                        StringBuilder stringBuilder = new StringBuilder(NextCloud.CLOUD_URL);
                        stringBuilder.append("auth/user/onelogin");
                        stringBuilder.append("?auth_code=");
                        stringBuilder.append(authCode).append("&redirect_uri=").append(REDIRECT_URI);
                        //新窗口打开
                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                        Map<String, String> mpURL = new HashMap<>(2);
                        mpURL.put("url", stringBuilder.toString());
                        // openStyle 1 opens the user center in a new window, keeping the portal
                        // page open.
                        mpURL.put("openStyle", "1");
                        proxy.addAction("openUrl", mpURL);
                        return true;
                    } else {
                        String desc = ResManager.loadKDString("用户中心获取授权码为空", "PersonalSettingPlugin_16", BOS_PORTAL_PLUGIN);
                        getView().showMessage(ResManager.loadKDString("无法跳转到用户中心，请联系管理员", "PersonalSettingPlugin_11", BOS_PORTAL_PLUGIN),
                                ResManager.loadKDString("错误原因：", "PersonalSettingPlugin_12", BOS_PORTAL_PLUGIN) + desc, MessageTypes.Default);
                        return true;
                    }
                } else {
                    String desc = ResManager.loadKDString("用户中心返回信息为空", "PersonalSettingPlugin_15", BOS_PORTAL_PLUGIN);
                    getView().showMessage(ResManager.loadKDString("无法跳转到用户中心，请联系管理员", "PersonalSettingPlugin_11", BOS_PORTAL_PLUGIN),
                            ResManager.loadKDString("错误原因：", "PersonalSettingPlugin_12", BOS_PORTAL_PLUGIN) + desc, MessageTypes.Default);
                    return true;
                }
            }
        } else {
            // A null or empty token response shows a single message and still returns true.
            getView().showMessage(ResManager.loadKDString("无法跳转到用户中心，请联系管理员，错误原因：用户中心无返回信息", "PersonalSettingPlugin_9", BOS_PORTAL_PLUGIN));
            return true;
        }
    }
}
