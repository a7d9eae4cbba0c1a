/*
 * Shows a portal card of quick-launch tiles and lets the user open, add and remove them. Each tile
 * opens either an app menu or a link, and is drawn as a column panel in the "cardpanel" container
 * whose control keys end in a shared index number. refreshCard builds the tiles from the card's
 * saved config after filtering by permission, hidden menus and blacklists. It records each tile's
 * entry in page cache under NODE_DATA, keyed by that index, and the highest index under MAX_COUNT.
 * Clicking the add button opens a modal config form; closedCallBack merges the returned entries,
 * adds or deletes tiles, then saves the layout or asks which scheme to save to, and
 * confirmCallBack acts on that answer. The rendered menu ids and the cached qing menus are also
 * kept in page cache and must be updated alongside NODE_DATA.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 快速发起插件
 */
public class QuickLaunchPlugin extends GridCardPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Key under which the card config map holds its serialized JSON of entries, keyed by menu id.
     */
    public static final String CONFIG = "config";

    /**
     * Prefix for ids generated for link entries that have no menu id, followed by a number, for
     * example "netadress3".
     */
    public static final String NETADRESS = "netadress";

    /**
     * Page cache key for the highest tile index in use, stored as a decimal string; new tiles
     * start one above it.
     */
    public static final String MAX_COUNT = "maxCount";

	public static final String CENTER = "center";

    /**
     * Page cache key for the JSON map from tile index string to that tile's entry map (launchType,
     * cache_sel_menuId, cache_sel_appId, link fields).
     */
    public static final String NODE_DATA = "nodeData";
    private static final String PX_14 = "14px";
	private static Log logger = LogFactory.getLog(QuickLaunchPlugin.class);

	/**
	 * Custom parameter name that carries the current card config to the config form, so it can
	 * tell what is already chosen.
	 */
	public static final String HAS_SEL_MENUINFO = "hasSelMenuInfo";
	/**
	 * Page cache key for the JSON list of menu ids that already have a tile; creatLaunchNode uses
	 * it to skip duplicates.
	 */
	public static final String CACHE_ADDEDMENU = "pageCache_addedMenu";
	/**
	 * Page cache key for the menu ids added by the latest add, used by the Cancel branch of
	 * confirmCallBack to roll them back.
	 */
	public static final String CACHE_LASTADDMENU = "pageCache_lastAddMenu";
	/**
	 * Callback id of the confirm box that asks whether to save into the current scheme or the
	 * personal scheme.
	 */
	public static final String CONFIRMCALLBACK_DEFAULT_OR_CUSTOM = "confirmcallback_default_or_custom";
    /**
     * Parent page cache key for the serialized list of hidden menu ids, so the list is fetched
     * once per parent page.
     */
    private static final String HIDEMENUS = "hideMenus";


    /**
     * Builds the default title for the current language only and fills the inherited default-title
     * fields from it, after the base initialisation has run.
     */
    @Override
    public void initialize() {
        super.initialize();
        //设置默认标题
        lstrDefaultTitle = new LocaleString();
        String quickTitle = ResManager.loadKDString("快速发起", "QuickLaunchPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]);
        lstrDefaultTitle.setItem(Lang.get().toString(), quickTitle);
        TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
        TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
    }

    public void customEvent(CustomEventArgs e) {
        if (e.getKey().equals("refreshFromGridContainer")) {
        }
    }

    /**
     * Supplies Button proxies for dynamically created tile keys, so their clicks reach click(). In
     * design mode the tile icons get no proxy, so tiles do not open. At runtime the delete icons
     * get no proxy, so they do nothing. "vectorap" gets a proxy but no click listener.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
		if (isDesignMode()) {
			if (key.startsWith("iconap")) {
				return;
			}
		} else {
			if (key.startsWith("icon_del")) {
				return;
			}
		}

        if (key.startsWith("iconap") || key.startsWith("icon_del") || key.startsWith("addbtn") || "vectorap".equals(key)) {
            Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
			if (!key.equals("vectorap"))
				button.addClickListener(this);

            e.setControl(button);
        }
    }

    /**
     * Dispatches on the clicked key. "addbtn" opens the config form, "iconapN" opens tile N, and
     * "icon_delN" removes tile N. The number N is the same index used as the NODE_DATA key.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }
        if ("addbtn".equals(key)) {
			// Adding is refused when the current portal scheme does not allow customisation.
			if (!checkCanEdit()) {
				return;
			}
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_quicklaunchconfig");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            //给快速发起配置页面传已经配置的信息，有不能重复配置
            Map<String, String> allConfigMap = this.getAllConfigMap();
            fsp.setCustomParam(HAS_SEL_MENUINFO, allConfigMap);
			// NODE_DATA is read fresh from page cache, so the form sees the tiles currently shown,
			// including ones added in this session.
			Object obj = getPageCache().get(NODE_DATA);
            if(obj != null){
                Map<String, Map<String, String>> nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
                // Builds a map of lower-cased menu id to app id for menu tiles only; if two tiles
                // share an id the first one wins, so toMap does not throw on duplicates.
                Map<String, String> menuMap = nodeData.values().stream()
                        .filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType")))
                        .collect(Collectors.toMap(info -> info.get("cache_sel_menuId").toLowerCase(), info -> info.get("cache_sel_appId"), (first, second) -> first));
                fsp.setCustomParam("menuMap",SerializationUtils.toJsonString(menuMap));
            }
            // The form's result comes back through closedCallBack under this action id.
            fsp.setCloseCallBack(new CloseCallBack(this, "quickLaunchConfigCallBack"));
            this.getView().showForm(fsp);
        } else if (key.startsWith("iconap")) {
            Map<String, Map<String, String>> nodeData;
            Object obj = getPageCache().get(NODE_DATA);
            if (obj == null) {
                nodeData = new HashMap<>();
            } else {
                nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }
            // Strips the "iconap" prefix to get the tile index, for example "iconap3" gives "3",
            // which is the key in NODE_DATA.
            String index = key.substring("iconap".length());
            Map<String, String> nodeInfo = nodeData.get(index);
            String launchType = nodeInfo.get("launchType");
            if (launchType.equals("launchType_link")) {
                String url = nodeInfo.get("cache_linkUrl");
                this.getView().openUrl(url);
            } else if (launchType.equals("launchType_menu")) {
                String appId = nodeInfo.get("cache_sel_appId");
                String menuId = nodeInfo.get("cache_sel_menuId");
				// 打开轻分析菜单处理
				List<AppMenuInfo>  qingMenus = JSONObject.parseArray(getPageCache().get("qingmenus_" + this.getView().getPageId()), AppMenuInfo.class);
				if(qingMenus != null){
					for (AppMenuInfo qingMenu : qingMenus) {
						if (menuId.equals(qingMenu.getId())) {
							Map<String, Object> map = new HashMap<>();
							map.put("view", getView());
							map.put("formnumber", qingMenu.getFormId());
							map.put("parameter", qingMenu.getParams());
							map.put("menuname", qingMenu.getName().getLocaleValue());
							map.put("parametertype", null);
							map.put("openType", null);
							map.put("permItem", null);
							// 先打开所属应用
							Map<String, Object> mapPage = new HashMap<>();
							AppInfo app = AppMetadataCache.getAppInfo(appId);
							mapPage.put("view", getView());
							mapPage.put("appname", app.getName());
							mapPage.put("appmainnumber", app.getHomeNum());
							// The owning app is opened first and the menu second, inside it; then
							// the app is recorded as the user's current app.
							OpenPageUtils.openApp(qingMenu.getAppId(), null, mapPage, getView(), "");
							OpenPageUtils.openApp(qingMenu.getAppId(), menuId, map, getView());
							MyCurrentAppUtil.putMyCurrentAppCache(appId);
							return;
						}
					}
				}
                // Ordinary menus that are not in the qing cache open directly by menu and app id.
                OpenPageUtils.openMenu(this.getView(), menuId, appId);
                MyCurrentAppUtil.putMyCurrentAppCache(appId);
            }
        } else if (key.startsWith("icon_del")) {
            //在视图上删除
            removeQuickLaunchFromView(key);
        }
    }

	private boolean checkCanEdit() {
		// 当前方案是否允许自定义
		String curSchemeId = this.getParentPageCache().get("pgCache_currentScheme");
		// Reads the current scheme id from the parent page cache, which the main page keeps, and
		// asks CardUtils whether that scheme may be customised.
		return CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView());
	}

	/**
	 * Handles the answer to the save-target question raised in closedCallBack. The layout comes
	 * from the main page's cache, and the scheme id is parsed as a long for the Yes branch.
	 */
	@Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        CardUtils cardUtils = new CardUtils(this.getView().getParentView(), this.getParentPageCache(), this.getView().getParentView().getModel(), logger);
        String layout =  CardUtils.getNewLayoutInMainpageCache(getView().getParentView());
        String curSchemeType = this.getParentPageCache().get("pgCache_currentSchemeType");
        String curSchemeId = this.getParentPageCache().get("pgCache_currentScheme");
        if (CONFIRMCALLBACK_DEFAULT_OR_CUSTOM.equals(callBackId)) {
                // Yes saves into the current system or group scheme, depending on its type. No
                // saves into the user's personal scheme, if customisation is allowed. Cancel
                // removes the entries from the last add out of the config.
                switch (result) {
                    case Yes:
                        //修改当前方案
                        if (SchemeType.SysDefScheme.getValue().equals(curSchemeType)) {
                            //修改当前方案
                            cardUtils.saveMainPageInfo(SchemeType.SysDefScheme, layout, getAllCardConfigMap(), Long.parseLong(curSchemeId), null);
                        }
                        //修改群组方案
                        if (SchemeType.GroupScheme.getValue().equals(curSchemeType)) {
                            //修改群组方案
                            cardUtils.saveMainPageInfo(SchemeType.GroupScheme, layout, getAllCardConfigMap(), Long.parseLong(curSchemeId), null);
                        } 
                        break;
                    case No:
                        //修改个性化
                        if(CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView())){
                        	cardUtils.saveMainPageInfo(SchemeType.UserScheme, layout, getAllCardConfigMap(), null,null);
                        }
                        break;
                    case Cancel:
                        //回退掉最后添加的
                        Map<String, String> cardConfigMap = getAllConfigMap();
                        Map<String, Object> cardsConfig = CardUtils.getDetailConfigMap(cardConfigMap);
                        String menuStr = getPageCache().get(CACHE_LASTADDMENU);
                        if (StringUtils.isNotEmpty(menuStr)) {
                            List<String> lastAddedMenus = (List<String>) SerializationUtils.fromJsonString(menuStr, List.class);
                            if (lastAddedMenus != null) {
                                //从卡片配置中删除这些菜单
                                for (String menuId : lastAddedMenus) {
                                    cardsConfig.remove(menuId);
                                }
                            }
                        }
                        // The rollback list is cleared so a later Cancel cannot remove the same
                        // ids again.
                        getPageCache().remove(CACHE_LASTADDMENU);
                        //更新所有的配置信息
                        cardConfigMap.put(CONFIG, SerializationUtils.toJsonString(cardsConfig));
                        updateAllConfigMap(cardConfigMap);
                        //刷新自己
                        GridContainer container = (GridContainer) this.getView().getParentView().getControl("gridcontainerap");
                        // The tiles are not deleted one by one; re-triggering the grid container
                        // rebuilds the cards from the reverted config.
                        container.triggerContainer();
                        //让所有卡片更新，个性化信息有变化，要刷新所有的卡片
                        this.getView().sendFormAction(this.getView().getParentView());
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Merges the config form's result into the card. The form returns a list of entry maps, or
     * null when closed without confirming, in which case nothing changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("quickLaunchConfigCallBack".equals(actionId)) {
                List<Map<String, String>> retDatas = (List<Map<String, String>>) e.getReturnData();
                if (retDatas == null) {
                    return;
                }
                List<Map<String, String>> delMenuList = new ArrayList<>();
				// Upper-cased ids of the returned menu entries, used for matching regardless of
				// case.
				List<String> appMenus = retDatas.stream().filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType")))
						.map(map -> map.get("cache_sel_menuId").toUpperCase())
						.collect(Collectors.toList());
                Object nodeDataObj = getPageCache().get(NODE_DATA);;
                Map<String, Map<String, String>> nodeData;
                if(nodeDataObj == null){
                    nodeData = new HashMap();
                }else {
                    nodeData = SerializationUtils.fromJsonString(nodeDataObj.toString(), Map.class);
                }
                List<Map<String, String>> newMenuList;
                // If the first returned entry is a link, the whole result is treated as new
                // entries and nothing is deleted. Otherwise menu tiles missing from the result are
                // queued for deletion, and only returned entries not already shown are added.
                if (!retDatas.isEmpty() && "launchType_link".equalsIgnoreCase(retDatas.get(0).get("launchType"))) {
                    newMenuList = retDatas;
                } else {
                    // Example: tiles A and B are menus and netadress1 is a link, and the form
                    // returns A and C. Then B is deleted, C is new, and the link stays. An empty
                    // result deletes every menu tile.
                    nodeData.entrySet().forEach(nodeDataEntry -> {
						//之前是菜单类型，有没有在本次选择中的菜单，移除掉
						if (!appMenus.contains(nodeDataEntry.getValue().get("cache_sel_menuId").toUpperCase())
								&& !"launchType_link".equalsIgnoreCase(nodeDataEntry.getValue().get("launchType").toUpperCase())) {
                            delMenuList.add(nodeDataEntry.getValue());
                        }
                    });
					List<String> existMenus = nodeData.values().stream().map(map -> map.get("cache_sel_menuId").toUpperCase()).collect(Collectors.toList());
					newMenuList =
							retDatas.stream().filter(map -> !existMenus.contains(map.get("cache_sel_menuId").toUpperCase())).collect(Collectors.toList());
                }

                // New tiles take consecutive indices starting one above MAX_COUNT. For example,
                // MAX_COUNT "4" with two new entries gives tiles 5 and 6 and stores "6".
                // addLaunchToCard advances its own counter once per entry, so the indices it draws
                // match the NODE_DATA keys written here.
                if (!retDatas.isEmpty()) {
                    //当前最大的编号
                    int maxCount = 0;
					Object obj = getPageCache().get(MAX_COUNT);
                    if (obj != null) {
                        maxCount = Integer.parseInt(obj.toString());
                    }
                    //新增节点的起始编号
                    maxCount++;
                    if (!newMenuList.isEmpty()) {
                        addLaunchToCard(maxCount, newMenuList, isDesignMode(), true);
                        for (int index = 0; index < newMenuList.size(); index++) {
                            // The same map objects go into NODE_DATA, so a link id generated
                            // inside addLaunchToCard is stored here as well.
                            nodeData.put(Integer.toString(maxCount), newMenuList.get(index));
                            maxCount++;
                        }
                        getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
                        getPageCache().put(MAX_COUNT, Integer.toString(maxCount - 1));
                    }
                }
                // Deletion runs after additions. It reads NODE_DATA from page cache, which has
                // just been rewritten to include the new tiles.
                delLaunch(delMenuList);
                //非设计模式下根据方案类型直接保存，或弹框让用户选择保存到哪个方案
                if (!isDesignMode()) {
                    String curSchemeType = this.getParentPageCache().get("pgCache_currentSchemeType");

                    Long userId = Long.valueOf(RequestContext.get().getUserId());
                    //判断是否有修改方案的权限
                    boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
                    if (SchemeType.SysDefScheme.getValue().equals(curSchemeType) || SchemeType.GroupScheme.getValue().equals(curSchemeType) ) {
                        if (hasModifyPerm) {
                            //自定义按钮的名称
                            Map<Integer, String> btnNameMaps = new HashMap<>();
                            //修改当前方案
                            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "QuickLaunchPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
                            //修改个性化方案
                            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性化方案", "QuickLaunchPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
                            //取消操作
                            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "QuickLaunchPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
                            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
                            String msg = ResManager.loadKDString("您有权设置首页布局，直接修改当前方案还是修改个性化方案？","QuickLaunchPlugin_3",BOS_PORTAL_PLUGIN,new Object[0]);
                            // The answer arrives in confirmCallBack under
                            // CONFIRMCALLBACK_DEFAULT_OR_CUSTOM, with the three buttons relabelled
                            // as current scheme, personal scheme and cancel.
                            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener(CONFIRMCALLBACK_DEFAULT_OR_CUSTOM, this), btnNameMaps);
                        } else {
							String curSchemeId = this.getParentPageCache().get("pgCache_currentScheme");
							boolean canCustomize = CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView().getMainView());
							if (canCustomize) {
                                CardUtils cardUtils = new CardUtils(this.getView().getParentView(), this.getParentPageCache(), this.getView().getParentView().getModel(), logger);
                                cardUtils.saveMainPageInfo(SchemeType.UserScheme, CardUtils.getNewLayout(getView().getParentView(), "gridcontainerap"), getAllCardConfigMap(), null, null);
                            }

                        }
                    } else {//如果是个性化就不用弹框，只修改个性化
                        CardUtils cardUtils = new CardUtils(this.getView().getParentView(), this.getParentPageCache(), this.getView().getParentView().getModel(), logger);
                        cardUtils.saveMainPageInfo(SchemeType.UserScheme, CardUtils.getNewLayout(getView().getParentView(), "gridcontainerap"), getAllCardConfigMap(), null, null);
                    }
                }
        }
    }

    /**
     * 创建节点
     *
     * @param id          keyID
     * @param nodeName    名称
     * @param iconUrl     菜单Icon
     * @param maxCount    节点编号
     * @param isDesignMode 是否添加删除按钮
     */
	private void creatLaunchNode(String id, String nodeName, String iconUrl, int maxCount, boolean isDesignMode, List<String> menuList) {

		// Skips ids that already have a tile, comparing both the id as given and its upper-case
		// form. A skipped id is also removed from the caller's list, so that list, later saved as
		// CACHE_LASTADDMENU, holds only tiles actually created.
		String jsonStr = getPageCache().get(CACHE_ADDEDMENU);
		List<String> menuIdList = null;
		if (StringUtils.isEmpty(jsonStr)) {
			menuIdList = new ArrayList<>();
		} else {
			menuIdList = SerializationUtils.fromJsonString(jsonStr, List.class);
		}
		if (menuIdList.contains(id) || menuIdList.contains(id.toUpperCase())) {
			menuList.remove(id);
			return;
		} else {
			menuIdList.add(id);
			getPageCache().put(CACHE_ADDEDMENU, SerializationUtils.toJsonString(menuIdList));
		}

        // A non-empty app id means the card is shown inside an app; tiles then get a 14px top
        // margin, matching the add button's runtime margin in setAddbtnStyle.
        String appId = this.getView().getFormShowParameter().getAppId();

		//开始创建节点
		FlexPanelAp flexAp = new FlexPanelAp();
        // Every control key for the tile ends in the same index (dflexpanelN, iconapN, icon_delN,
        // dlabelN); click and removeQuickLaunchFromView rebuild these keys from that index.
        flexAp.setKey("dflexpanel" + maxCount);
        flexAp.setDirection("column");
        flexAp.setAlignItems(CENTER);
        flexAp.setGrow(0);
        flexAp.setJustifyContent(CENTER);
        flexAp.setAlignItems(CENTER);
        flexAp.setShrink(0);
        flexAp.setWidth(new LocaleString("100px"));
        flexAp.setOverflow("hidden");

        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setLeft("12px");
        if(StringUtils.isNotEmpty(appId)){
            margin.setTop(PX_14);
        }
        style.setMargin(margin);
        flexAp.setStyle(style);

        IconAp icon = new IconAp();
        icon.setKey("iconap" + maxCount);
        icon.setName(new LocaleString(nodeName));
        // A fallback image is used when the menu or link has no icon.
        if (StringUtils.isEmpty(iconUrl)) {
            icon.setImageKey("/icons/pc/entrance/default_48_48.png");
        } else {
            icon.setImageKey(iconUrl);
        }
        icon.setHeight(new LocaleString("48px"));
        icon.setWidth(new LocaleString("48px"));
        icon.setRadius("6px");
        icon.setImageZoom(true);
        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        icon.setStyle(style);

		//添加删除按钮判断是否预览，删除按钮放在最上面
		if (isDesignMode) {
            IconAp icondel = new IconAp();
            icondel.setKey("icon_del" + maxCount);
            icondel.setName(new LocaleString(ResManager.loadKDString("删除","QuickLaunchPlugin_4",BOS_PORTAL_PLUGIN,new Object[0])));
            icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
            icondel.setHeight(new LocaleString("19px"));
            icondel.setWidth(new LocaleString("19px"));
            icondel.setZIndex(1);

            style = new Style();
            margin = new Margin();
            margin.setBottom("-10px");
            margin.setLeft("42px");
            style.setMargin(margin);
            icondel.setStyle(style);

            flexAp.getItems().add(icondel);
        }

        LabelAp label = new LabelAp();
        label.setKey("dlabel" + maxCount);
        label.setName(new LocaleString(nodeName));
        label.setWidth(new LocaleString("100px"));
        label.setHeight(new LocaleString("31px"));
        label.setTextAlign(CENTER);
        label.setAutoTextWrap(true);
        label.setLineHeight("15px");

        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        label.setStyle(style);

        flexAp.getItems().add(icon);
        flexAp.getItems().add(label);

        Container c = this.getView().getControl("cardpanel");
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(flexAp.createControl());
        // The tile's runtime control description is inserted into the card panel at position -1.
        c.insertControls(-1, list);
    }

    /**
     * 在卡片上添加快速发起，改方法只对系统维护快速发起的菜单有效
     * 如果存在某个快速发起不可用、被删除、被隐藏之类的、将略过该项快速发起
     * @param maxCount
     * @param launchInfos
     * @param isDesignMode
     * @param isAdd
     */
    private void addLaunchToCard(Integer maxCount, List<Map<String, String>> launchInfos, boolean isDesignMode, boolean isAdd) {
        //这是添加的节点菜单的id，用于限制添加小组快速发起的重复的功能
		List<String> menuIdList = new ArrayList<>(10);
        // Adds tiles for system-maintained entries, using consecutive indices starting at
        // maxCount. menuIdList gathers each entry's id; creatLaunchNode removes duplicates from
        // it. When isAdd is true, the list is saved for rollback and each entry is written into
        // the card config.
        for (Map<String, String> launchInfo : launchInfos) {
            String menuId = launchInfo.get("cache_sel_menuId");
            menuIdList.add(menuId);
            String launchType = launchInfo.get("launchType");
            if ("launchType_menu".equalsIgnoreCase(launchType)) {
				String appId = launchInfo.get("cache_sel_appId");
                String appNum = AppMetadataCache.getAppNumberById(appId);//返回应用编码
                // An unknown app stops the whole loop rather than skipping this one entry, so
                // later entries in the list are not added.
                if (StringUtils.isEmpty(appNum))
                    return;

				AppMenuInfo appMenuInfo = null;

				try {
                
                //分别尝试根据menuId与大写的menuId获取菜单信息
                appMenuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId);
                if (appMenuInfo == null) {
					appMenuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId.toUpperCase());
				}
                if (appMenuInfo == null) {
                    List<AppMenuInfo> qingMenus=null;
					qingMenus =new QuickLaunchConfigPlugin().getQingMenuArray(appId);
                    if(qingMenus != null){
						for (AppMenuInfo menu : qingMenus) {
							if (menuId.equals(menu.getId())) {
								appMenuInfo = menu;
								break;
                        }
						}
					}
					//缓存轻分析菜单
					if(this.getPageCache() != null && appMenuInfo != null){
						qingMenus= JSONObject.parseArray(this.getPageCache().get("qingmenus_" + this.getView().getPageId()), AppMenuInfo.class);
						if(qingMenus == null){
							qingMenus = new ArrayList<>();
                        }
						qingMenus.add(appMenuInfo);
						JSONArray qingPublishMenus=JSONArray.parseArray(JSONUtils.toString(qingMenus));
						this.getPageCache().put("qingmenus_" + getView().getPageId(), qingPublishMenus.toJSONString());
					}
            	}
            } catch(Exception e){
				logger.info(String.format("%s下无%s菜单信息，可能菜单已删除或者设置为不可见!", appNum, menuId));
            }
				// A failed lookup, whether it was null or threw, ends in KDException; refreshCard
				// catches this and skips the tile.
				if (appMenuInfo == null) {
					throw new KDException(new ErrorCode("GET_APPMENUINFO_ERROR",
							String.format("%s下无%s菜单信息，可能菜单已删除或者设置为不可见!", appNum, menuId)));
            }

				// 使用菜单的名称和快捷图标
                String menuName = appMenuInfo.getName().getLocaleValue();
				String iconUrl = appMenuInfo.getShortcutIcon();
				creatLaunchNode(menuId, menuName, iconUrl, maxCount, isDesignMode, menuIdList);
			} else if ("launchType_link".equalsIgnoreCase(launchType)) {
				String title = changeLaunch(launchInfo.get("cache_linkTitle"));//链接地址的标题
				String iconUrl = launchInfo.get("cache_linkIcon");
				//链接没有menuId时按编号生成，本次添加的列表记下生成的编号
				if (StringUtils.isEmpty(menuId)) {
					menuId = NETADRESS + maxCount;
					menuIdList.set(menuIdList.size() - 1, menuId);
				}
				launchInfo.put("cache_sel_menuId", menuId);
				creatLaunchNode(menuId, title, iconUrl, maxCount, isDesignMode, menuIdList);
			} else
				break;

			// 将配置保存到缓存中
			if (isAdd) {
				// Rewritten on each pass, so after the loop it holds every id added in this call.
				getPageCache().put(CACHE_LASTADDMENU, SerializationUtils.toJsonString(menuIdList));
				// 保存快速发起的配置信息到 cache 中
				Map<String, String> cardInfo = getAllConfigMap();
				Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
				if (configMap == null) configMap = new HashMap<>();
				configMap.put(menuId, SerializationUtils.toJsonString(launchInfo));
				String config = SerializationUtils.toJsonString(configMap);
                cardInfo.put(CONFIG, config);
                updateAllConfigMap(cardInfo);
            }
            // The index advances even when creatLaunchNode skipped a duplicate, keeping tile
            // indices aligned with the caller's numbering.
            maxCount++;
        }
    }
   			
	/**
	 * Resolves a link title to text for the current language. A String is parsed as JSON and
	 * resolved as a map; an OrmLocaleValue gives its locale value. A Map gives the value for the
	 * current language key, or else the "GLang" entry. Anything else gives null.
	 */
	private String changeLaunch(Object o) {
		if (o instanceof String) {
			String s = (String) o;
			try {
				// A string title is treated as JSON holding one value per language key, and is read
				// as the map form below. If parsing fails with IOException, the raw string is
				// returned unchanged.
				Map cast = JSONUtils.cast(s, Map.class);
				s = changeLaunch(cast);
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
			return s;
		}
		
		if (o instanceof OrmLocaleValue) {
			return ((OrmLocaleValue)o).getLocaleValue();
		}
		
		if (o instanceof Map) {
			Map map = (Map) o;
			Object def = map.get(Lang.get().toString());
			if(null == def) {
				def = map.get("GLang");
			}
			return def == null ? null : def.toString();
		}
		return null;
		}

    /**
     * 在卡片上添加快速发起，改方法只对应用维护快速发起的菜单有效
     * 如果存在某个快速发起不可用、被删除、被隐藏之类的、将略过该项快速发起
     * @param maxCount
     * @param launchInfos
     * @param isDesignMode
     * @param appId
     * @param appMenuInfos
     */
    private void addLaunchToCardForApp(Integer maxCount, List<Map<String, String>> launchInfos, boolean isDesignMode, String appId, List<AppMenuInfo> appMenuInfos) {
        //这是添加的节点菜单的id，用于限制添加小组快速发起的重复的功能
		List<String> menuIdList = new ArrayList<>(10);
        // Same role as addLaunchToCard for a card shown inside an app, but it uses the menu list
        // preloaded by refreshCard. Menu ids must match exactly, there is no qing fallback, and
        // nothing is written to page cache or config.
        for (Map<String, String> launchInfo : launchInfos) {
            String menuId = launchInfo.get("cache_sel_menuId");
            menuIdList.add(menuId);
            String launchType = launchInfo.get("launchType");
            if ("launchType_menu".equalsIgnoreCase(launchType)) {
                // An empty app menu list fails every menu entry with KDException; link entries
                // still render.
                if (CollectionUtils.isEmpty(appMenuInfos)) {
                    logger.info("快速发起没有获取到应用菜单，应用id:" + appId);
                    throw new KDException(new ErrorCode("GET_APPMENUINFO_ERROR", "没有获取到应用菜单信息。"));
                }
                // 从AppMenuInfos中过滤出当前菜单的信息
                String finalMenuId = menuId;
                // Filters the preloaded list by exact menu id and uses the first match.
                List<AppMenuInfo> appMenuInfoList = appMenuInfos.stream().filter(a -> a.getId().equals(finalMenuId)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(appMenuInfoList)) {
                    logger.info(String.format("%s下无%s菜单信息，可能菜单已删除或者设置为不可见!", appId, menuId));
                    throw new KDException(new ErrorCode("GET_APPMENUINFO_ERROR", "没有获取到菜单信息，可能菜单已删除或者设置为不可见"));
                }
                AppMenuInfo appMenuInfo = appMenuInfoList.get(0);
                // 使用菜单的名称和快捷图标
                String menuName = appMenuInfo.getName().getLocaleValue();
                String iconUrl = appMenuInfo.getShortcutIcon();
                creatLaunchNode(menuId, menuName, iconUrl, maxCount, isDesignMode, menuIdList);
            } else if ("launchType_link".equalsIgnoreCase(launchType)) {
                String title = changeLaunch(launchInfo.get("cache_linkTitle"));//链接地址的标题
                String iconUrl = launchInfo.get("cache_linkIcon");
                // A link without an id gets NETADRESS plus its index, as in addLaunchToCard, but
                // the id already placed in menuIdList is left unchanged.
                if (StringUtils.isEmpty(menuId)) menuId = NETADRESS + maxCount;
                launchInfo.put("cache_sel_menuId", menuId);
                creatLaunchNode(menuId, title, iconUrl, maxCount, isDesignMode, menuIdList);
            } else
                break;
            maxCount++;
        }
    }
   			
    /**
     * 从卡片上删除快速发起，同时清理轻分析菜单缓存
	 *
	 * @param launchInfos
	 */
	private void delLaunch(List<Map<String, String>> launchInfos) {
		// Removes the tiles for the given entries, matching menu ids without regard to case. It
		// first drops matching entries from the per-page qing menu cache; a failure there is
		// logged and does not stop the tile removal.
		if (CollectionUtils.isEmpty(launchInfos)) {
			return;
		}

		// 轻分析菜单
		Set<String> delMenuIdSet =
				launchInfos.stream().map(map -> map.get("cache_sel_menuId").toUpperCase()).collect(Collectors.toSet());
		try {
			List<AppMenuInfo> qingMenus =
					JSONObject.parseArray(getPageCache().get("qingmenus_" + getView().getPageId()), AppMenuInfo.class);
			List<AppMenuInfo> qingMenusFilter = new ArrayList<>();
			if (this.getPageCache() != null && qingMenus != null) {
				for (AppMenuInfo appMenuInfo : qingMenus) {
					// The cached qing menu ids are compared as stored against the upper-cased set.
					if (!delMenuIdSet.contains(appMenuInfo.getId())) {
						qingMenusFilter.add(appMenuInfo);
                    }
				}
				JSONArray qingPublishMenus = JSONArray.parseArray(JSONUtils.toString(qingMenusFilter));
				this.getPageCache().put("qingmenus_" + getView().getPageId(), qingPublishMenus.toJSONString());
			}
		} catch (Exception e) {
			logger.error("delQingMenusCache error", e);
		}

        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null) configMap = new HashMap<>();
        // NODE_DATA must exist here. closedCallBack only passes entries that came from NODE_DATA,
        // so an empty list has already returned above.
        Object obj = getPageCache().get(NODE_DATA);
        Map<String, Map<String, String>> nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
        List<String> menuIndex = new ArrayList<>();
        // Only ids present in the card config are removed. Each one maps to every tile index whose
        // entry has that id.
        configMap.entrySet().stream().filter(menuIdEntry -> delMenuIdSet.contains(menuIdEntry.getKey().toUpperCase())).forEach(delMenuIdEntry -> {
            nodeData.entrySet().stream().filter(entry -> delMenuIdEntry.getKey().equalsIgnoreCase(entry.getValue().get("cache_sel_menuId"))).forEach(entry -> {
                menuIndex.add(entry.getKey());
            });
        });
        // Removal happens after all indices are collected. Each call reloads and rewrites
        // NODE_DATA and the config, so successive removals build on each other.
        menuIndex.forEach(index -> removeQuickLaunchFromView("icon_del" + index));
    }

    @Override
    protected void refreshCard(Map<String, String> cardInfo) {
        super.refreshCard(cardInfo);

        String appId = this.getView().getFormShowParameter().getAppId();
        List<AppMenuInfo> appMenuInfoList = null;
        if(StringUtils.isNotEmpty(appId)){
            appMenuInfoList = AppMetadataCache.getAppMenusInfoByAppId(appId);
        }

        Long userId = (RequestContext.get().getCurrUserId());
        boolean isDesignMode = isDesignMode();
        // The add button's margin is set before the empty-config return, so it is positioned even
        // when the card has no entries.
        setAddbtnStyle(isDesignMode,appId);

        if (cardInfo == null || cardInfo.size() == 0) {
            return;
        }
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null)
            return;

		//ID迁移重置设置
		configMap = resetMenuIdConfig(configMap);

        Map<String, String> itemMap = null;
		int maxCount = 0;

        Map<String, Map<String, String>> nodeData = new HashMap<>(configMap.size());
        //获取系统参数中隐藏的菜单，隐藏的菜单不显示
        String hideMenuStr = this.getParentPageCache().get(HIDEMENUS);

		List<String> hideMenus = null;
		try {
			if (hideMenuStr != null) {
                hideMenus = SerializationUtils.fromJsonStringToList(hideMenuStr,String.class);
            } else {
                hideMenus = CardUtils.getHideMenus();
                this.getParentPageCache().put(HIDEMENUS, SerializationUtils.toJsonString(hideMenus));
            }
        } catch(Exception e){
			logger.error("获取系统参数隐藏菜单异常", e);
        }

        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);

        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, this.getView());

		Map<String, String> mapHasPerApps = portalUtil.getHasPerAppIdsWithCloud();
        // With no app permissions, a tip is shown. The card returns early unless it has link
        // entries, since links need no app permission and can still be shown.
        if(mapHasPerApps == null || mapHasPerApps.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("您没有任何应用权限。", "QuickLaunchPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]),3000);

			// 没有链接类型的快速发起时直接返回
			long count = configMap.keySet().stream().filter(card -> card.startsWith(NETADRESS)).count();
			if(count == 0){
                return;
            }

			if (mapHasPerApps == null) {
				mapHasPerApps = new HashMap<>();
			}
        }
		ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        // 获取黑名单菜单和应用数据
        Map<String,List<String>> blackMenuAndApp = service.getBlackMenuAndApp(mapHasPerApps);
		List<String> blackAppList = null;
		List<String> blackMenuList = null;
        if (blackMenuAndApp != null && blackMenuAndApp.size() > 0) {
			blackAppList = blackMenuAndApp.get("blackAppIds");
			blackMenuList = blackMenuAndApp.get("blackMenus");
        }

		Set<String> hasPerAppIds = mapHasPerApps.keySet();

		Set<String> appIds = configMap.values().stream().map(cardInfoObj -> {
			Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;
			return cardInfoMap.get("cache_sel_appId");
		}).collect(Collectors.toSet());
		// Denied menu ids are loaded in one batch for every app referenced in the config, keyed by
		// app id.
		Map<String, Set<String>> userNoPermMenus = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);

        for (Object valueObj : configMap.values()) {
            itemMap = (Map<String, String>) valueObj;
            String launchType = itemMap.get("launchType");
			if ("launchType_menu".equals(launchType)) {
                if (CollectionUtils.isEmpty(mapHasPerApps)) {
                    continue;
                }
            }

			List<Map<String, String>> itemMaps = new ArrayList<>();
			itemMaps.add(itemMap);

			Collection<String> noPermMenuIds = null;
            //先判断应用权限再判断是否有菜单权限
            String curAppId = itemMap.get("cache_sel_appId");
            // Admin users skip the app permission check; entries without an app id, such as links,
            // are never checked against it.
            if (curAppId != null && !isAdmin) {
                if (!hasPerAppIds.contains(curAppId)) {
                    continue;
                }
            }

            if ("launchType_menu".equals(launchType)) {
					if(curAppId != null){
                        noPermMenuIds = userNoPermMenus.get(curAppId);
                    }
			}
			String curMenuId = itemMap.get("cache_sel_menuId");
			String curMenuIdUpper = itemMap.get("cache_sel_menuId").toUpperCase();
			//菜单权限、系统参数隐藏、黑名单
			if (
					((noPermMenuIds != null) && (noPermMenuIds.contains(curMenuId) || noPermMenuIds.contains(curMenuIdUpper)))
							|| ((hideMenus != null) && (hideMenus.contains(curMenuId) || hideMenus.contains(curMenuIdUpper)))
							|| (curAppId != null &&
							((!CollectionUtils.isEmpty(blackAppList) && blackAppList.contains(curAppId))
									|| (!CollectionUtils.isEmpty(blackMenuList) && (blackMenuList.contains(curMenuId) || blackMenuList.contains(curMenuIdUpper)))))
			) {
                continue;
            }
            // The index is taken before rendering, and a failed render does not give it back. For
            // example, three entries where the second fails give tiles 1 and 3, and MAX_COUNT "3".
            maxCount++;
            try {
				if (StringUtils.isNotEmpty(appId)) {
					addLaunchToCardForApp(maxCount, itemMaps, isDesignMode, appId, appMenuInfoList);
                } else {
                    addLaunchToCard(maxCount, itemMaps, isDesignMode, false);
                }
            } catch(KDException e){
                logger.info(e.getMessage());
                continue;
            }
            nodeData.put(Integer.toString(maxCount), itemMap);
        }
        // This overwrites the NODE_DATA written by resetMenuIdConfig, leaving only tiles that were
        // actually rendered.
        getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
        getPageCache().put(MAX_COUNT, Integer.toString(maxCount));
    }

    /**
     * Sets the top margin of the add button's panel "flexpanelap10". In design mode it is 23px
     * inside an app and 9px otherwise. At runtime it is 14px inside an app; otherwise the panel
     * metadata is not updated.
     */
    private void setAddbtnStyle(boolean isDesignMode, String appId) {

        //根据模式和是否应用内调整添加按钮面板的上边距
        String marginTop = null;
        if (isDesignMode) {
            if(StringUtils.isNotEmpty(appId)){
                marginTop = "23px";
            }else {
                marginTop = "9px";
            }
        } else {
            if(StringUtils.isNotEmpty(appId)){
                marginTop = PX_14;
            }
        }
        if(marginTop!=null){
            Map<String, Object> styleMap = new HashMap<>();
            Map<String, Object> marginMap = new HashMap<>();
            Map<String, Object> objMap = new HashMap<>();
            // The style update is nested as s, then m, then t, holding the margin-top value.
            objMap.put("t", marginTop);
            marginMap.put("m", objMap);
            styleMap.put("s", marginMap);
            this.getView().updateControlMetadata("flexpanelap10",styleMap);
        }
    }

    /**
     * Removes one tile, given its delete-icon key "icon_delN". The tile's entry is dropped from
     * NODE_DATA, its id from the card config and the added-menu list, and its panel from the view.
     * Nothing happens when the card has no config.
     */
    private void removeQuickLaunchFromView(String id) {
        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null)
            return;

        Map<String, Map<String, String>> nodeData = null;
        Object obj = getPageCache().get(NODE_DATA);
        if (obj == null) {
            nodeData = new HashMap<>();
        } else {
            nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
        }
        // For example, "icon_del5" gives index "5", which is the NODE_DATA key and the suffix of
        // the "dflexpanel5" panel to delete.
        String index = id.substring("icon_del".length());
        Map<String, String> nodeInfo = nodeData.remove(index);
        String key = nodeInfo.get("cache_sel_menuId");
        configMap.remove(key);
        String config = SerializationUtils.toJsonString(configMap);
        cardInfo.put(CONFIG, config);
        updateAllConfigMap(cardInfo);
		index = id.substring("icon_del".length());
        Container c = this.getView().getControl("cardpanel");
        c.deleteControls(new String[]{"dflexpanel" + index});
        String jsonStr = getPageCache().get(CACHE_ADDEDMENU);
        if (StringUtils.isEmpty(jsonStr)) {
            return;
        }
        List<String> menuIdList = SerializationUtils.fromJsonString(jsonStr, List.class);
        // Removing the id lets the same menu be added again later without creatLaunchNode treating
        // it as a duplicate.
        menuIdList.remove(key);
        getPageCache().put(CACHE_ADDEDMENU, SerializationUtils.toJsonString(menuIdList));
        // NODE_DATA is written back only after the added-menu list is found non-empty; the early
        // return above skips this write.
        getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
    }

    /**
	 * 重置历史数据中的linkType类型配置信息
	 *
	 * @param configMap
	 * @return
	 */
	private Map<String, Object> resetMenuIdConfig(Map<String, Object> configMap) {
		List<Map.Entry<String, Object>> linkTypeLaunchs =
				configMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(NETADRESS))
						.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(linkTypeLaunchs)) {
			// 有链接,对链接及配置信息重新设置index
			boolean hasLinkTypeLaunch = false;
			// A LinkedHashMap keeps the original iteration order, so positions stay stable when
			// the config is saved and read back.
			Map<String, Object> newConfigMap = new LinkedHashMap<>(configMap.size());
			Map<String, Map<String, String>> nodeData = new HashMap<>(configMap.size());
			int maxCount = 1;
			// Every entry counts toward the position, not only links. For example, config order A,
			// netadress5, B, netadress9 becomes A, netadress2, B, netadress4 at indices 1 to 4.
			for (Map.Entry<String, Object> entry : configMap.entrySet()) {
				String menuId = entry.getKey();
				Map<String, String> obj = (Map<String, String>) entry.getValue();
				if (menuId.startsWith(NETADRESS)) {
					hasLinkTypeLaunch = true;
					menuId = NETADRESS + maxCount;
					obj.put("cache_sel_menuId", menuId);
                }
				newConfigMap.put(menuId, obj);
                nodeData.put(Integer.toString(maxCount), obj);
				maxCount++;
            }
            getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
			if (hasLinkTypeLaunch) {
				//有链接的情况下更新一下配置信息
				Map<String, String> cardInfo = getAllConfigMap();
				String config = SerializationUtils.toJsonString(newConfigMap);
                cardInfo.put(CONFIG, config);
                updateAllConfigMap(cardInfo);
				return newConfigMap;
			}
		}
		return configMap;
	}

}
