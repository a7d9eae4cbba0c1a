package kd.bos.portal.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 在主页面中打开应用、菜单和页面
 */
public class OpenPageUtils {

	private static final Log logger = LogFactory.getLog(OpenPageUtils.class);
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	/**
	 * This page-cache key counts the app tabs opened through this class; this class only ever
	 * increases it.
	 */
	private static final String TAB_COUNT = "homepage_tabap_count";
	/**
	 * The main page always holds 3 tabs, so 13 open tabs leave room for no more app tabs: 10 at
	 * most, as the OpenPageUtils_3 message says.
	 */
	private static final int MAX_TAB_COUNT = 13;
	private static final String APPNAME = "appname";
	private static final String APPMAINNUMBER = "appmainnumber";
	private static final String FORMNUMBER = "formnumber";
	private static final String PARAMETERTYPE = "parametertype";
	private static final String PARAMETER = "parameter";
	private static final String MENUNAME = "menuname";
	private static final String CUSTOMPARAMETERS = "customparameters";

	public static void openApp(String appNum, String menuId, Map<String, Object> map, IFormView view) {
		openApp(appNum, menuId, map, view, null);
	}

	/**
	 * Opens the app's home tab in the main view (page id = app number + main page id), or brings it
	 * to the front when it is open, then the menu (or the map's form) inside it when a menu id is
	 * given. Throws KDException for an unknown app.
	 */
	public static void openApp(String appNum, String menuId, Map<String, Object> map, IFormView view, String appName) {
		// An unknown app throws before any view is touched.
		AppInfo app = getApp(appNum);
		IFormView mainView = getMainView(view);
		IFormView appView = openAppView(app, map, mainView, appName);
		// A null view means a message was already shown, so the menu is skipped.
		if (appView != null && StringUtils.isNotBlank(menuId)) {
			openPage(app, menuId, map, mainView, appView);
		}
	}

	/**
	 * Opens the app tab by app id; a form named in the map ("formnumber") opens inside it as the page
	 * pageKey (a menu id or a filter scheme id).
	 */
	public static void openAppTab(String appId, String pageKey, Map<String, Object> map, IFormView view) {
		AppInfo app = getApp(appId);
		IFormView mainView = getMainView(view);
		IFormView appView = openAppView(app, map, mainView, null);
		// The page opens only when the map names a form.
		if (appView != null && map != null && map.get(FORMNUMBER) != null) {
			// A blank pageKey makes the form number the page key, so the page id is the form
			// number plus the main page id.
			openPage(app, StringUtils.isBlank(pageKey) ? (String) map.get(FORMNUMBER) : pageKey, map, mainView, appView);
		}
	}

	/**
	 * Opens the app and its menu from a count card: an open menu page is closed first so that it
	 * opens again on the card's list parameters.
	 */
	public static void openAppForCardCount(String appNum, String menuId, Map<String, Object> map, IFormView view) {
		IFormView mainView = getMainView(view);
		// This uses the same page id rule as openPage: menu id + main page id.
		IFormView menuView = mainView.getView(menuId + mainView.getPageId());
		if (menuView != null) {
			// An open page would only be brought forward with its old parameters, so it is closed
			// to reopen with the card's.
			menuView.close();
		}
		openApp(appNum, menuId, map, view);
	}

	/**
	 * Opens the app, then brings the page with this page id to the front.
	 */
	public static void openAppAndPage(String appNum, String pageId, Map<String, Object> map, IFormView view) {
		// With a null menu id, only the app tab is opened or brought forward.
		openApp(appNum, null, map, view);
		IFormView mainView = getMainView(view);
		// The page id is used as given; the main page id is not added to it.
		IFormView page = mainView.getView(pageId);
		if (page != null) {
			page.activate();
			mainView.sendFormAction(page);
		}
	}

	public static void openMenu(IFormView view, String menuId, String appId) {
		openMenu(view, menuId, appId, null);
	}

	/**
	 * Opens a menu of an app: the app tab first (when it is not open), then the menu's form inside
	 * it as page menu id + main page id, with the map as its custom parameters.
	 */
	public static void openMenu(IFormView view, String menuId, String appId, Map<String, Object> map) {
		// The singleton map cannot be changed; openPage only reads it. It merges the wrapped map
		// into the page's custom parameters.
		openApp(appId, menuId, map == null ? null : Collections.singletonMap(CUSTOMPARAMETERS, map), view);
	}

	/**
	 * Closes the menu's page (menu id + main page id) when it is open.
	 */
	public static void closeMenu(IFormView view, String menuId, String appId) {
		IFormView mainView = getMainView(view);
		IFormView menuView = mainView.getView(menuId + mainView.getPageId());
		if (menuView == null) {
			// A page that is not open is only logged.
			logger.info(String.format("closeMenu: menu %s of app %s is not open", menuId, appId));
			return;
		}
		menuView.close();
		mainView.sendFormAction(menuView);
	}

	/**
	 * Whether the user may use a list filter scheme: a fixed scheme, one of the user's own, or one
	 * shared with the user.
	 */
	public static boolean isHaveSchemeAuth(String schemeId, Long userId) {
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId);
		// The same user id is bound twice: once as the owner and once as a user the scheme is
		// shared with.
		params[1] = new SqlParameter(":FUSERID", Types.BIGINT, userId);
		params[2] = new SqlParameter(":FBASEDATAID", Types.BIGINT, userId);
		// The LEFT JOINs can give more than one row per scheme, so only "more than 0" is tested.
		String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID = T3.FSCHEMEID LEFT JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID = T4.FID WHERE T1.FSCHEMEID = ? AND (T1.FISFIXED = '1' OR T1.FUSERID = ? OR T4.FBASEDATAID = ?)";
		return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				// No row means no permission.
				return rs.next() && rs.getInt(1) > 0;
			}
		});
	}

	private static AppInfo getApp(String appNumOrId) {
		// Callers pass either an app number or an app id.
		AppInfo app = AppMetadataCache.getAppInfo(appNumOrId);
		if (app == null) {
			throw new KDException(String.format(ResManager.loadKDString("应用%s不存在", "OpenPageUtils_1", BOS_PORTAL_PLUGIN), appNumOrId));
		}
		return app;
	}

	private static IFormView getMainView(IFormView view) {
		IFormView mainView = view.getMainView();
		// A view with no main view is used as the main view.
		return mainView == null ? view : mainView;
	}

	private static boolean hasAppPermission(AppInfo app) {
		long userId = RequestContext.get().getCurrUserId();
		// Apps for all users skip the permission check.
		return app.isAllUserApp() || PermissionServiceHelper.checkUserBizApp(userId, app.getId());
	}

	/**
	 * The app's tab, opened or brought to the front; null (with a message) when the user has no
	 * permission for the app, its home page is missing or 10 tabs are open.
	 */
	private static IFormView openAppView(AppInfo app, Map<String, Object> map, IFormView mainView, String appName) {
		String name = StringUtils.isNotBlank(appName) ? appName
				: map != null && map.get(APPNAME) != null ? String.valueOf(map.get(APPNAME)) : app.getName().getLocaleValue();
		if (!hasAppPermission(app)) {
			mainView.showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限", "OpenPageUtils_2", BOS_PORTAL_PLUGIN), name));
			return null;
		}
		// The page id is app number "ab" + main page id "p1" = "abp1".
		String appPageId = app.getNumber() + mainView.getPageId();
		IFormView appView = mainView.getView(appPageId);
		// An open tab is brought forward before the limit check, so it stays reachable when 13
		// tabs are open.
		if (appView != null) {
			appView.activate();
			mainView.sendFormAction(appView);
			return appView;
		}
		IPageCache pageCache = mainView.getService(IPageCache.class);
		String countStr = pageCache.get(TAB_COUNT);
		// With no count stored yet, the main page's 3 fixed tabs are assumed.
		int count = countStr == null ? 3 : Integer.parseInt(countStr);
		// The count is checked before the home page, so at 13 the limit message wins even when no
		// home page is configured.
		if (count >= MAX_TAB_COUNT) {
			mainView.showMessage(ResManager.loadKDString("最多只能同时打开10个页签", "OpenPageUtils_3", BOS_PORTAL_PLUGIN));
			return null;
		}
		// The map's "appmainnumber" overrides the app's configured home page.
		String homeNum = map != null && map.get(APPMAINNUMBER) != null ? String.valueOf(map.get(APPMAINNUMBER)) : app.getHomeNum();
		if (StringUtils.isBlank(homeNum)) {
			mainView.showTipNotification(ResManager.loadKDString("应用首页没有配置，请配置后再试。", "OpenPageUtils_0", BOS_PORTAL_PLUGIN));
			return null;
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(homeNum);
		fsp.setPageId(appPageId);
		fsp.setCaption(name);
		fsp.setAppId(app.getNumber());
		// Permission was checked above through hasAppPermission.
		fsp.setHasRight(true);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		fsp.getOpenStyle().setTargetKey("tabap");
		// The map goes first, so the "appid" set below overrides any "appid" in the map.
		fsp.setCustomParams(customParams(map));
		fsp.setCustomParam("appid", app.getNumber());
		mainView.showForm(fsp);
		// The count rises only after the form is shown; every earlier return leaves it unchanged.
		pageCache.put(TAB_COUNT, String.valueOf(count + 1));
		return mainView.getView(appPageId);
	}

	/**
	 * Opens the page pageKey (a menu id, or any key for the map's form) inside the app tab, or brings
	 * it to the front when it is open. The form is the map's "formnumber", else the menu's form (a
	 * bos_formmeta id or a number).
	 */
	private static void openPage(AppInfo app, String pageKey, Map<String, Object> map, IFormView mainView, IFormView appView) {
		// A null map is treated as empty.
		Map<String, Object> params = map == null ? new HashMap<>() : map;
		AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(app.getId(), pageKey);
		// The map's "formnumber" comes first, then the menu's form.
		String formNumber = getFormNumber(params.get(FORMNUMBER) != null ? String.valueOf(params.get(FORMNUMBER)) : menu == null ? null : menu.getFormId());
		if (StringUtils.isBlank(formNumber)) {
			mainView.showTipNotification(ResManager.loadKDString("没有对应的菜单", "OpenPageUtils_4", BOS_PORTAL_PLUGIN));
			return;
		}
		String pageId = pageKey + mainView.getPageId();
		IFormView pageView = mainView.getView(pageId);
		// An open page keeps the parameters it was opened with; none from the map are applied.
		if (pageView != null) {
			pageView.activate();
			mainView.sendFormAction(pageView);
			return;
		}
		// The map's "parametertype" comes first, then the menu's.
		String paramType = params.get(PARAMETERTYPE) != null ? String.valueOf(params.get(PARAMETERTYPE)) : menu == null ? null : menu.getParamType();
		FormShowParameter fsp;
		if ("ListShowParameter".equals(paramType)) {
			fsp = new ListShowParameter();
			((ListShowParameter) fsp).setBillFormId(formNumber);
		} else if ("BillShowParameter".equals(paramType) || params.get("pkId") != null) {
			fsp = new BillShowParameter();
			((BillShowParameter) fsp).setPkId(params.get("pkId"));
			((BillShowParameter) fsp).setBillStatus(params.get("pkId") == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
		} else {
			fsp = new FormShowParameter();
		}
		// A list gets its form from setBillFormId above, not from setFormId.
		if (!(fsp instanceof ListShowParameter)) {
			fsp.setFormId(formNumber);
		}
		fsp.setPageId(pageId);
		Object menuName = params.get(MENUNAME) != null ? params.get(MENUNAME) : menu == null ? null : menu.getName();
		// A LocaleString caption is shown in the current language.
		fsp.setCaption(menuName instanceof LocaleString ? ((LocaleString) menuName).getLocaleValue() : menuName == null ? null : menuName.toString());
		fsp.setAppId(app.getNumber());
		fsp.setHasRight(true);
		fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		fsp.getOpenStyle().setTargetKey("_submaintab_");
		Object parameter = params.get(PARAMETER) != null ? params.get(PARAMETER) : menu == null ? null : menu.getParams();
		// Only a string that starts with "{" is parsed as JSON. Any other string is not a Map and
		// is dropped.
		if (parameter instanceof String && ((String) parameter).trim().startsWith("{")) {
			parameter = JSONObject.parseObject((String) parameter);
		}
		if (parameter instanceof Map) {
			fsp.getCustomParams().putAll((Map<String, Object>) parameter);
		}
		// These are merged after the menu's parameters, so they win on the same keys.
		if (params.get(CUSTOMPARAMETERS) instanceof Map) {
			fsp.getCustomParams().putAll((Map<String, Object>) params.get(CUSTOMPARAMETERS));
		}
		// This is set last, so neither source can change "appid".
		fsp.setCustomParam("appid", app.getNumber());
		List<IFormPlugin> plugins = appView.getService(FormViewPluginProxy.class).getPlugIns();
		if (plugins != null && !plugins.isEmpty()) {
			// Closing the page calls back the app tab's first plugin with the action
			// "close_menupage".
			fsp.setCloseCallBack(new CloseCallBack(plugins.get(0), "close_menupage"));
		}
		appView.showForm(fsp);
		mainView.sendFormAction(appView);
	}

	/**
	 * A menu names its form by bos_formmeta id or by number.
	 */
	private static String getFormNumber(String formId) {
		if (StringUtils.isBlank(formId)) {
			return null;
		}
		DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number", new QFilter[] { new QFilter("id", "=", formId) });
		// When no form has this id, the value is taken to be a form number already.
		return form == null ? formId : form.getString("number");
	}

	/**
	 * The map's values that go to the opened page: all but the view.
	 */
	private static Map<String, Object> customParams(Map<String, Object> map) {
		Map<String, Object> params = new HashMap<>();
		if (map != null) {
			map.forEach((k, v) -> {
				// Views are left out so that only plain values reach the opened page.
				if (!(v instanceof IFormView)) {
					params.put(k, v);
				}
			});
		}
		return params;
	}
}
