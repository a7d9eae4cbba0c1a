/*
 * Portal home-page plugin that drives a sidebar control. After data binding it tells the sidebar
 * which features to show: help, teamwork and insight. It then turns each sidebar click into a
 * client action or a modal form. Teamwork, insight and hot-question data are gathered from the
 * view in the active tab, found by getCurrentView. Opening the teamwork panel on a saved bill
 * caches share data under toShareForm in the page cache, and the share click later reads it. A
 * custom system_menu_click event opens a right-side drawer form.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.pluginnew.common.BizAppHomeAbstract;
import kd.bos.portal.util.DateUtils;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.ShortCutUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.svc.control.HomePageSideBar;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

public class HomePageSideBarPlugin extends BizAppHomeAbstract implements HomePageSideBarListener {
	private static final String HOMEPAGESIDEBARAP="homepagesidebarap";
	private static Log logger = LogFactory.getLog(HomePageSideBarPlugin.class);
	public static final String SHARE_FORM_ID = "shareFormId";
	public static final String SHARE_PK_ID = "sharePkId";
	public static final String SHARE_BILL_NAME = "shareBillName";
	/**
	 * Page-cache key shared by fillBillInfoData, which writes a JSON map of sharePkId, shareFormId
	 * and shareBillName, and showShareForm, which reads it.
	 */
	public static final String TO_SHARE_FORM = "toShareForm";
	public static final String USERNAME="username";
	public static final String PICTUREFIELD="picturefield";
	public static final String SHOW_TEAM_WORK = "showTeamWork";
	public static final String PAGE_ID = "pageId";
	public static final String APPMIANTAB = "appmiantab";
	public static final String BILL_FORM_ID = "billFormId";
	public static final String TITLE = "title";
	public static final String TYPE_NAME = "typeName";
	public static final String SHOW_INSIGHT = "showInsight";
	public static final String IS_ENABLE_AI_INSIGHT = "is_enable_ai_insight";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	/**
	 * Subscribes this plugin to sidebar clicks; if the form has no homepagesidebarap control, no
	 * clicks reach homePageSideBarclick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		HomePageSideBar homePageSideBar= getControl(HOMEPAGESIDEBARAP);
		if(homePageSideBar!=null){
			homePageSideBar.addHomePageSideBarListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Builds the metadata pushed to the sidebar. Keys absent from the map, such as showHelp
		// when search is off, are simply not sent.
		Map<String, Object> map = new HashMap<>(8);
		Object isSearch = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");
		// A missing knowledge_search parameter counts as enabled; only a value whose text parses
		// as false hides help.
		if(isSearch == null || Boolean.parseBoolean(isSearch.toString())){
			map.put("showHelp",true);
		}
		// 获取当前站点
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> params = ParametersUtils.getCommonParameters(currentCenter);
		// Both flags start false so they are sent even when the account parameters are null.
		map.put("showTeamWork", false);
		map.put("showInsight", false);
		if (params != null) {
			if (params.get("is_enable_team_work") instanceof Boolean
					&& (boolean) params.get("is_enable_team_work")) {
				map.put("showTeamWork", true);
			}
			// 设置是否启用输出洞察
			if (params.get(IS_ENABLE_AI_INSIGHT) == null
				|| (params.get(IS_ENABLE_AI_INSIGHT) instanceof  Boolean
					&& (boolean) params.get(IS_ENABLE_AI_INSIGHT))) {
				map.put(SHOW_INSIGHT, true);
			}
		}

		// Runs after the account check, so an ssc app always ends with showInsight false; any
		// exception is only logged and the earlier flags stand.
		try {
			// 特殊处理 ssc 默认关闭输出洞察
			if(null != this.getView().getFormShowParameter()
					&& StringUtils.isNotEmpty(this.getView().getFormShowParameter().getAppId())
					&& "ssc".equals(this.getView().getFormShowParameter().getAppId())){
				map.put("showInsight", false);
			}
		} catch (Exception e1) {
			logger.error(e1);
		}

		this.getView().updateControlMetadata(HOMEPAGESIDEBARAP, map);
	}

	/**
	 * Dispatches on the controlKey argument; unknown keys and null args do nothing.
	 */
	public void homePageSideBarclick(HomePageSideBarEvent event) {
		Map<String, Object> paramsMap = event.getArgs();
		if(null != paramsMap){
			Object controlKey = paramsMap.get("controlKey");
			if("pageHelp".equals(controlKey)){
				getHelpInfo("knowledge");
			}else if("pageTeamWork".equals(controlKey)){
				// 获取当前入口页面
				final Tab appTab = this.getView().getControl("tabap");
				// Reads the top-level tab directly rather than through getCurrentView, so the
				// message-center check applies to the outer tab's page only.
				String currentTab = appTab.getCurrentTab();
				final IFormView me = this.getView().getViewNoPlugin(currentTab);
				if(me!=null){
					logger.info("pageTeamWork"+me.getEntityId());
				}else{
					logger.info("pageTeamWorkis null");
				}
				if(me != null && "wf_msg_center".equals(me.getEntityId())){
					// 消息中心点击协作不显示
					return;
				}
				showTeamWork();
			}else if("pageInsight".equals(controlKey)){
				showInsight();
			}else if("clickShare".equals(controlKey)){
				showShareForm();
			}else if("newGuide".equals(controlKey)){
				showGuideForm(ResManager.loadKDString("新门户使用指引", "MainPageNewPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]),
						ResManager.loadKDString("欢迎来到星瀚，本次改版对整体框架进行了全新设计，为了帮助您更快适应新版本，让我带领您开始本次体验之旅吧！", "MainPageNewPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]),
						"/images/pc/other/xsyd_ks_368_96.png", true);
			}else if("shortcutsSetting".equals(controlKey)){
				ShortCutUtils.showAdvancesetting(getView());
			}
		}
	}

	/**
	 * 显示指引表单
	 */
	private void showGuideForm(String title, String content, String imageUrl, Boolean isStart) {
		// 构建打开表单参数对象
		FormShowParameter fsp = new FormShowParameter();
		// Opens the guide as a modal with no title bar or close button, so the guide form itself
		// must offer a way out; the four values reach it as custom params.
		fsp.setFormId("bos_newportal_guide");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setShowTitle(false);
		fsp.setShowClose(false);
		Map<String, Object> customMap = new HashMap<>();
		customMap.put(TITLE, title);
		customMap.put("content", content);
		customMap.put("imageUrl", imageUrl);
		customMap.put("isStart", isStart);
		fsp.setCustomParams(customMap);
		this.getView().showForm(fsp);
	}

	private void showShareForm(){
		// Only has data after the teamwork panel was opened on a saved bill in this page, because
		// fillBillInfoData is what fills this cache entry.
		String shareFormStr = this.getPageCache().get(TO_SHARE_FORM);
		if(StringUtils.isBlank(shareFormStr)){
			this.getView().showTipNotification(ResManager.loadKDString("无效的单据", "BizAppHomePlugin_14", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		Map<String, Object> shareForm = (Map<String, Object>) SerializationUtils.fromJsonString(shareFormStr, Map.class);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_share_form");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(shareForm);
		this.getView().showForm(fsp);
	}

	/**
	 * 展示输出洞察
	 */
	private void showInsight() {
		// 获取当前入口页面
		IFormView me = getCurrentView();
		// Both stay null when no current view exists, so the client receives null entityNumber and
		// bizDataId and the action targets this page's own id.
		String billFormId = null;
		String bizDataId = null;
		// 列表下获取billFormId 表单下获取：formId
		if(me != null) {
			billFormId = getBillFormId(me);

			Object pkId = null;
			// Some views throw KDException when asked for a data entity; that is logged and
			// bizDataId stays null.
			try {
				pkId = me.getModel().getDataEntity().getPkValue();
			} catch (KDException e) {
				logger.info("BizAppHomePlugin--showInsight getpkid error");
			}
			if(pkId != null) {
				bizDataId = pkId.toString();
			}
		}
		Map<String, Object> result = new HashMap<>(8);
		result.put("entityNumber", billFormId);
		result.put("bizDataId", bizDataId);
		Map<String, Object> params = new HashMap<>(8);
		params.put("pageId", me == null? this.getView().getPageId(): me.getPageId());
		params.put("data", result);

		// 设置相关表单 针对各产品做适配
		// 获取当前站点
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> sysParams = ParametersUtils.getCommonParameters(currentCenter);
		// Default insight form, replaced by the account's ai_insight_form parameter when set.
		String aiInsightForm = "idi_float_layer";
		if(sysParams != null && sysParams.get("ai_insight_form") != null) {
			aiInsightForm = sysParams.get("ai_insight_form").toString();
		}
		params.put("formId", aiInsightForm);
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		proxy.addAction("showInsight", params);
	}

	/**
	 * Delegates straight to knowledgeSearch; the title argument is not used.
	 */
	private void getHelpInfo(String title){
		knowledgeSearch();
	}

	/**
	 * Supplies the inherited logic with the bill form id of the page in the active tab, or null
	 * when no page is open there.
	 */
	@Override
	protected String getBillFormId() {
		IFormView me = getCurrentView();
		String billFormId = null;
		if(me != null) {
			billFormId = getBillFormId(me);
		}
		return billFormId;
	}

	/**
	 * Sends the result to the active page if there is one, else to this home page, so the client
	 * shows it in the right place.
	 */
	@Override
	protected void showHotQuestion(Object result, String entityUrl){
		// 获取当前入口页面
		IFormView me = getCurrentView();
		final IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> o = new HashMap<>();
		o.put(PAGE_ID, me == null? this.getView().getPageId(): me.getPageId());
		o.put("data", result);
		proxy.addAction("showHotQuestion", o);
	}

	/**
	 * Resolves the innermost active page. The view in tabap's current tab is returned as is unless
	 * it has a _submaintab_ tab control. If that tab is on appmiantab, the app's own main page,
	 * the outer view is returned; any other tab id is resolved into its view and returned, and
	 * that lookup may yield null.
	 */
	@Override
	protected IFormView getCurrentView(){
		// 获取当前入口页面
		final Tab appTab = this.getView().getControl("tabap");
		String currentTab = appTab.getCurrentTab();
		IFormView me = this.getView().getViewNoPlugin(currentTab);
		if(me==null){
			return me;
		}
		// 判断是否为大应用首页
		final Tab submaintab = me.getControl("_submaintab_");
		if(submaintab == null){
			return me;
		}
		String pageId = submaintab.getCurrentTab();
		if(!APPMIANTAB.equals(pageId)){
			me = me.getViewNoPlugin(pageId);
		}
		return me;
	}

	/**
	 * List views report the bill they list, and other forms may carry it in the billFormId custom
	 * param; when neither gives a value, the form's own id is used, so the result is null only if
	 * the form id is too.
	 */
	private String getBillFormId(IFormView me){
		String billFormId = null;
		if(me instanceof ListView){
			billFormId = ((ListView) me).getBillFormId();
		}else{
			billFormId = (String) me.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
		}
		if(billFormId == null){
			billFormId = me.getFormShowParameter().getFormId();
		}
		return billFormId;
	}

	/**
	 * The data map stays empty when no page is active; the client then gets an empty data object
	 * for this home page.
	 */
	private void showTeamWork() {
		// 获取当前入口页面
		final IFormView me = getCurrentView();

		// 准备数据
		Map<String, Object> parseResult = new HashMap<>(8);
		// 列表下获取billFormId 表单下获取：formId
		if(me != null) {
			String billFormId = getBillFormId(me);
			FormMetadataCache.getFormConfig(billFormId).getBizAppNumber();
			// 获取业务数据 当前单据id，业务选图片的id tokenString
			parseResult = getTeamWorkData(me, billFormId);
		}

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> params = new HashMap<>();
		params.put(PAGE_ID, me == null? this.getView().getPageId(): me.getPageId());
		params.put("data", parseResult);
		proxy.addAction(SHOW_TEAM_WORK, params);
	}

	/**
	 * List views skip bill details, so bizDataId stays null and fillUserInfo falls back to the
	 * bill form id. Forms go through fillBillInfoData first, whose bizDataId and authCode feed
	 * fillUserInfo.
	 */
	private Map<String, Object> getTeamWorkData(IFormView me, String billFormId){
		Map<String, Object> parseResult = new HashMap<>(8);
		String bizDataId = null;
		String appId = System.getProperty("YZJAppID");
		// 鉴权码：依次拼接业务数据id、创建时间戳、创建人id
		StringBuilder authCode = new StringBuilder();
		// 存在列表不走下面，缺少billno信息
		if(me instanceof ListView){
			billFormId=  ((ListView) me).getBillFormId();
		} else {
			// 填充单据信息
			parseResult = fillBillInfoData(me, billFormId, parseResult, bizDataId, appId, authCode);
			bizDataId = (String) parseResult.get("bizDataId");
		}

		// 填充用户信息
		parseResult = fillUserInfo(billFormId, parseResult, bizDataId);

		return parseResult;
	}

	/**
	 * Starts a new builder seeded with the text of any authCode already in the map, and the final
	 * put replaces the earlier entry.
	 */
	private Map<String, Object> fillUserInfo(String billFormId, Map<String, Object> parseResult, String bizDataId) {
		StringBuilder authCode = new StringBuilder();
		if(!ObjectUtils.isEmpty(parseResult) && null != parseResult.get("authCode")) {
			authCode.append(parseResult.get("authCode"));
		}
		//获取当前用户, 用户头像
		List<Long> userIds = new ArrayList<>();
		userIds.add(RequestContext.get().getCurrUserId());
		List<Map<String, Object>> userInfoList =
				UserServiceHelper.get(userIds, new String[]{"id", "eid", "username", "picturefield", "name"}, null);
		// With no real record, for example a list of bills with form id "x" under account 42,
		// bizDataId becomes "x" and "x42" is appended to authCode. Only when billFormId is null is
		// the current user id used instead.
		if(StringUtils.isEmpty(bizDataId) || "0".equals(bizDataId)) {
			//如果没有业务数据，则使用当前用户Id作为业务数据
			//为了方便协作ai调用判断，如果业务数据为空，则用当前用户Id代替表业务数据id
			// 如果单据标识不为空，优先用单据标识
			if(billFormId == null) {
				bizDataId = String.valueOf(userIds.get(0));
			} else {
				bizDataId = billFormId;
			}
			StringBuilder temp = new StringBuilder(bizDataId).append(RequestContext.get().getAccountId());
			authCode.append(temp);
		}
		// Only the first returned user is read, since the lookup asks for just the current user;
		// the display name is taken from the zh_CN value.
		if(null != userInfoList && userInfoList.size() > 0){
			parseResult.put("userId", userInfoList.get(0).get("id"));
			parseResult.put("eid", userInfoList.get(0).get("eid"));
			OrmLocaleValue nameLocalVal = (OrmLocaleValue)userInfoList.get(0).get("name");
			String name = nameLocalVal.get("zh_CN");
			parseResult.put(USERNAME, name);
			// 用户头像
			String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
			parseResult.put(PICTUREFIELD, imageUrl);
		}
		parseResult.put("oid", RequestContext.get().getUserOpenId());
		parseResult.put("authCode", authCode);
		return parseResult;
	}

	/**
	 * Fills bill name, create date and time, creator, link and authCode for the record shown in
	 * the view. The incoming bizDataId is only a starting value; the result map's bizDataId is
	 * what callers read. authCode accumulates, in order, the primary key, the create time in epoch
	 * milliseconds and the creator's masterid, each only when present.
	 */
	private Map<String, Object> fillBillInfoData(IFormView me, String billFormId, Map<String, Object> parseResult, String bizDataId, String appId, StringBuilder authCode) {
		final MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
		if(mainEntityType != null && mainEntityType.getDisplayName() != null
				&& StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())){
			// The entity display name comes first; a bill number found later is appended to it as
			// "name-billno".
			parseResult.put("billName", mainEntityType.getDisplayName().getLocaleValue());
		}
		Object pkId = null;
		try {
			pkId = me.getModel().getDataEntity().getPkValue();
		} catch (KDException e) {
			logger.info("BizAppHomePlugin--showTeamWork getpkid error");
		}
		String pkIdStr = null;
		if(pkId != null) {
			pkIdStr = pkId.toString();
		}
		// A new, unsaved record reports pk "0" or nothing, so it gets no link, share data or
		// record details, and bizDataId stays null.
		if(StringUtils.isNotEmpty(pkIdStr) && !"0".equals(pkIdStr)) {
			bizDataId = pkIdStr;
			// Appended before the load, so the key stays in authCode even when loading fails.
			authCode.append(bizDataId);
			// 取单据号、创建时间、创建人信息
			DynamicObject obj = null;
			try{
				obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
			}catch (KDException e){
				logger.info(String.format("BizAppHomePlugin--showTeamWork loaddata error, pkid:%s, formId:%s", bizDataId, billFormId));
				// A failed load clears bizDataId, so no billLink is built and null is returned,
				// but the share cache is left untouched.
				bizDataId = null;
			}
			if(obj != null){
				String billno = null;
				// Each field is read only if the entity type declares it, so bills lacking
				// createtime, billno or creator still work with fewer fields.
				DynamicPropertyCollection property = (DynamicPropertyCollection) (Object) obj.getDataEntityType().getProperties();
				if(property.containsKey("createtime")){
					Date createTime = obj.getDate("createtime");
					if(createTime != null){
						authCode.append(createTime.getTime());
						parseResult.put("createDate", DateUtils.formatDate(createTime, "yyyyMMdd"));
						parseResult.put("createTime", DateUtils.formatDate(createTime, "HHmmss"));
					}
				}
				if(property.containsKey("billno")){
					billno = obj.getString("billno");
				}
				if(property.containsKey("creator")){
					DynamicObject creator = obj.getDynamicObject("creator");
					if(creator != null){
						authCode.append((Object) creator.get("masterid"));
						parseResult.put("creatorId", creator.get("masterid"));
						OrmLocaleValue nameLocalVal = (OrmLocaleValue)creator.get("name");
						String name = nameLocalVal.get("zh_CN");
						// The creator's name overwrites username here; fillUserInfo later
						// overwrites it again with the current user's name when the user lookup
						// returns a row.
						parseResult.put(USERNAME, name);
						parseResult.put("creatorName", name);
					}
				}
				if(StringUtils.isNotEmpty(billno)){
					parseResult.put("billName", parseResult.get("billName") + "-" + billno);
				}
				// 生成分享信息
				Map<String, Object> data = new HashMap<>(16);
				data.put("sharePkId", bizDataId);
				data.put("shareFormId", billFormId);
				data.put("shareBillName", parseResult.get("billName"));
				// Written on each successful load, so the share click always targets the last bill
				// the teamwork panel was opened on.
				this.getPageCache().put(TO_SHARE_FORM, SerializationUtils.toJsonString(data));
			}
			if(bizDataId != null){
				// 获取PC端单据链接
				String domainUrl = UrlService.getDomainContextUrl();
				// Drops one trailing slash so the joined link has a single slash before
				// index.html.
				if(StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")){
					domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
				}
				parseResult.put("billLink", domainUrl + "/index.html?pkId=" + bizDataId + "&formId=" + billFormId + "&appId=" + appId + "&accountId=" + RequestContext.get().getAccountId());
			}
		}
		parseResult.put("bizDataId", bizDataId);
		parseResult.put("dataCenterId", RequestContext.get().getAccountId());
		// The app id is read from the YZJAppID system property and may be null; it is also
		// embedded in billLink as written.
		parseResult.put("appId", appId);
		parseResult.put("authCode", authCode);
		return parseResult;
	}

	/**
	 * 打开高级设置
	 */
	private void showAdvancesetting() {
		// Opens bos_advancesetting as a modal with an empty parameter map; sidebar clicks use
		// ShortCutUtils.showAdvancesetting instead.
		Map<String, Object> params = new HashMap<>(8);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_advancesetting");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(params);
		this.getView().showForm(fsp);
	}

	/**
	 * Handles only system_menu_click; every other custom event key is ignored.
	 */
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		if("system_menu_click".equals(key)){
			systemMenuClick(e);
		}
	}

	/**
	 * Expects a JSON array of maps; only the first element's eventKey is used as the form id.
	 * Parse or cast errors are logged and nothing opens.
	 */
	private void systemMenuClick(CustomEventArgs e) {
		try{
			String args = e.getEventArgs();
			List<Map<String, String>> data = SerializationUtils.fromJsonString(args, List.class);
			if(data != null && data.size() > 0){
				String formId = data.get(0).get("eventKey");
				showSlideForm(formId);
			}
		}catch (Exception ex){
			logger.error("showSlideForm error", ex);
		}
	}

	/**
	 * 展示抽屉
	 * @param formId
	 */
	private void showSlideForm(String formId) {
		// An empty form id shows a tip instead of sending actions the client could not resolve.
		if(StringUtils.isEmpty(formId)){
			this.getView().showTipNotification(ResManager.loadKDString("事件标识为空。","HomePageSideBarPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		final IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// Drawer settings: slide in from the right, offset 49 from the top and 28 from the right,
		// with a soft shadow.
		Map<String, Object> o1 = new HashMap<>(1);
		// 定义相关配置
		o1.put("direction", "right");
		o1.put("formId", formId);
		o1.put("visualStyle", "newDesign");
		Map<String, Object> offset = new HashMap<>();
		offset.put("top", 49);
		offset.put("right", 28);
		o1.put("offsetInAllDC", offset);
		Map<String, Object> borderRadius = new HashMap<>();
		borderRadius.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
		o1.put("style", borderRadius);
		// setSlideBillFormId is queued before showSlideBill so the client has the drawer settings
		// before it opens the form.
		proxy.addAction("setSlideBillFormId", o1);
		Map<String, Object> o9 = new HashMap<>(1);
		o9.put("formId", formId);
		proxy.addAction("showSlideBill", o9);
	}
}
