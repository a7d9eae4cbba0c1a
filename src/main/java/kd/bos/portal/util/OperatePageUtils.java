/*
 * Helpers for driving portal pages from commands. They find form metadata and its app menu id by
 * name or number, reload a page's data with new parameters, run an operation on a page, and open a
 * form as a new tab in an app page. Form lookups read bos_formmeta from the cache and resolve the
 * menu id through getMenuId. Page views are found by joining an id (menu id, app number or form
 * id) with the main page id. After changing a child page, the methods call
 * mainPage.sendFormAction(page) so the actions queued on that view reach the client.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.AICommandParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 构建打开页面的参数
 */
public class OperatePageUtils {

	private final static Log logger = LogFactory.getLog(OperatePageUtils.class);
	public static final String BIZAPPID = "bizappid";
	public static final String NUMBER = "number";

	/**
	 * @param key 操作
	 * @param page 触发操作的页面
	 */
	public static void executeOperation(String key, IFormView page) {
		// Runs the operation registered under key on the page; the caller must push the page's
		// actions afterwards, as doOperation does.
		page.invokeOperation(key);
	}

	/**
	 * 加载数据
	 *
	 * @param page
	 */
	public static void reloadData(IFormView mainPage, IFormView page, AICommandParameter cmd) {
		reloadData(mainPage, page, cmd.getPara());
	}

	/**
	 * 加载数据
	 *
	 * @param mainPage     主页面
	 * @param page         要刷新的页面
	 * @param cmdParameter 刷新参数
	 */
	public static void reloadData(IFormView mainPage, IFormView page, Map<String, Object> cmdParameter) {
		FormShowParameter param = page.getFormShowParameter();
		// beginInit and endInit bracket the parameter changes. The parameters are then cached on
		// the page before the controller reloads, so loadData sees the new values.
		param.beginInit();
		// 参数赋值
		if (cmdParameter != null) {
			if (param instanceof BillShowParameter) {
				BillShowParameter billShowParameter = (BillShowParameter) param;
				// The pkId entry selects which bill record loadData reads.
				Object reloadPkId = cmdParameter.get("pkId");
				billShowParameter.setPkId(reloadPkId);
				// 单据预刷新时置为编辑
				billShowParameter.setBillStatus(BillOperationStatus.EDIT);
			}
			// Replacing the custom params wholesale would drop formId, so it is read first and put
			// back; every other old custom param is discarded.
			Object formId = param.getCustomParam("formId");
			param.setCustomParams(cmdParameter);
			param.setCustomParam("formId", formId);
		}
		param.endInit();
		page.cacheFormShowParameter();
		IFormController controller = (IFormController) page.getService(IFormController.class);
		controller.loadData();
		// Clears the dirty flag so the reload itself does not count as a user change.
		page.getModel().setDataChanged(Boolean.FALSE);
		// Pushes the reloaded page's queued actions to the client through the main page.
		mainPage.sendFormAction(page);
	}


	/**
	 * 触发操作
	 */
	public static void doOperation(IFormView mainPage, AICommandParameter cmd) {
		// The page is found as ReloadAICommand finds it: its menu id followed by the main page id.
		for (Map<String, Object> formInfo : getFormInfoByName((String) cmd.getParameter("uiname"))) {
			IFormView page = mainPage.getView(formInfo.get("menuid") + mainPage.getPageId());
			if (page != null) {
				executeOperation((String) cmd.getParameter("operationKey"), page);
				mainPage.sendFormAction(page);
			}
		}
	}

	/**
	 * 通过名称查询页面信息
	 *
	 * @param formName
	 * @return
	 */
	public static List<Map<String, Object>> getFormInfoByName(String formName) {
		// Matching is by substring (like %name%), so several forms can match; forms that no app
		// menu points at are left out.
		List<Map<String, Object>> formInfos = new ArrayList<>();
		Map<Object, DynamicObject> cacheData = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,number,bizappid,name",
				new QFilter[]{new QFilter("name", "like", "%" + formName + "%")});
		for (Map.Entry<Object, DynamicObject> formInfo : cacheData.entrySet()) {
			Map<String, Object> infoMap = new HashMap<>();
			DynamicObject formObj = formInfo.getValue();
			infoMap.put("id", formInfo.getKey());
			infoMap.put("name", formObj.get("name"));
			infoMap.put("bizappid", formObj.get("bizappid"));
			infoMap.put("formid", formObj.get("number"));
			// toString is called on number and bizappid, so a record missing either throws
			// NullPointerException.
			String menuId = getMenuId(formInfo.getKey().toString(), formObj.get("number").toString(), formObj.get("bizappid").toString());
			if (StringUtils.isNotBlank(menuId)) {
				infoMap.put("menuid", menuId);
				formInfos.add(infoMap);
			}
		}
		return formInfos;
	}

	/**
	 * 通过number查询页面信息
	 *
	 * @param formId
	 * @return
	 */
	public static List<Map<String, Object>> getFormInfoByFormId(String formId) {
		return getFormInfoByFormId(formId,true);
	}

	/**
	 * Unlike getFormInfoByName, forms are kept even without a menu id; passing false skips the app
	 * menu lookup, leaving menuid absent.
	 */
	public static List<Map<String, Object>> getFormInfoByFormId(String formId,boolean isLoadMenuId) {
		Map<Object, DynamicObject> cacheData = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,number,bizappid,name",
				new QFilter[]{new QFilter("number", "=", formId)});
		List<Map<String, Object>> formInfos = new ArrayList<>(cacheData.size());
		for (Map.Entry<Object, DynamicObject> formInfo : cacheData.entrySet()) {
			Map<String, Object> infoMap = new HashMap<>();
			DynamicObject formObj = formInfo.getValue();
			infoMap.put("id", formInfo.getKey());
			infoMap.put("name", formObj.get("name"));
			infoMap.put("bizappid", formObj.get("bizappid"));
			infoMap.put("formid", formObj.get("number"));
			if(isLoadMenuId) {
				String menuId = getMenuId(formInfo.getKey().toString(), formObj.get("number").toString(), formObj.get("bizappid").toString());
				if (StringUtils.isNotBlank(menuId)) {
					infoMap.put("menuid", menuId);
				}
			}
			formInfos.add(infoMap);
		}
		return formInfos;
	}

	/**
	 * 通过appid获取menuid
	 *
	 * @return
	 */
	private static String getMenuId(String fid, String formId, String appID) {
		// The app number, not the id, keys the menu list. The first menu whose form id equals the
		// form's metadata id wins, and null means no menu opens this form.
		String appNumber = AppMetadataCache.getAppNumberById(appID);
		AppMetadataCache.getAppInfo(appNumber);
		List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appNumber);
		Optional<AppMenuInfo> formMenu = menus.stream().filter(appMenu -> fid.equals(appMenu.getFormId())).findFirst();
		if (formMenu.isPresent()) {
			return formMenu.get().getId();
		}
		return null;
	}

    /**
	 * 打开单据
	 *
	 * @param appID
	 * @param formId
	 * @param params
	 * @param mainPageView
	 */
	public static void openBill(String appID, String formId, Map<String, Object> params, IFormView mainPageView) {
		AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appID);
		// The app's page is expected under app number plus main page id; if it is not found, a
		// timeout notice is shown and nothing opens.
		final String appPageID = appMetadata.getNumber() + mainPageView.getPageId();
		IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
		if (appPageView == null) {
			mainPageView.showTipNotification(ResManager.loadKDString("系统已超时，请重新刷新登录", "OperatePageUtils_0", "bos-portal-plugin", new Object[0]));
		} else {
			// When that id resolves to the main page itself, the main page view is used directly.
			if (appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())) {
				appPageView = mainPageView;
			}
			// The tab's page id is the form id plus the main page id, so opening the same form
			// again yields the same page id.
			String menuPageID = formId + mainPageView.getPageId();
			FormShowParameter fsp = showFormParameter(formId, params);
			fsp.setHasRight(true);
			fsp.setAppId(appID);
			// showFormParameter resets the custom params to an empty map, so the caller's params
			// are set again here before appid is added.
			fsp.setCustomParams(params);
			Map<String, Object> customMap = fsp.getCustomParams();
			if (customMap == null) {
				customMap = new HashMap<>();
			}
			customMap.put("appid", appID);
			fsp.setCustomParams(customMap);
			fsp.setPageId(menuPageID);
			// The app page's first plugin receives the close_menupage callback when the tab
			// closes; with no plugins, no callback is set.
			List<IFormPlugin> pluginList = ((FormViewPluginProxy) appPageView.getService(FormViewPluginProxy.class)).getPlugIns();
			if (pluginList != null && pluginList.size() > 0) {
				fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
			}

			// On the main page showForm alone is enough; on a separate app page, its actions must
			// also be sent through the main page.
			if (mainPageView.getPageId().equals(appPageView.getPageId())) {
				mainPageView.showForm(fsp);
			} else {
				appPageView.showForm(fsp);
				mainPageView.sendFormAction(appPageView);
			}
		}
	}
	
	/**
	 * Builds a tab that opens in the _submaintab_ target. The custom params created from parameter
	 * are then replaced by an empty map, so callers must set them again.
	 */
	private static FormShowParameter showFormParameter(String formNumber, Map<String, Object> parameter) {
		FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);
		sp.setFormId(formNumber);
		sp.getOpenStyle().setShowType(ShowType.NewTabPage);
		sp.getOpenStyle().setTargetKey("_submaintab_");

		Map<String, Object> map = new HashMap<>();
		sp.setCustomParams(map);
		return sp;
	}

}
