/*
 * Opens a portal page for an AI command on the target view, choosing by which parameters are
 * present: a menu, a form found by UI name, a bill record, a form, or an application home tab.
 * Each path looks up form or app information, then opens the app tab or menu through
 * OpenPageUtils. Where a page with the derived page id is already open, it is reloaded with the
 * command's parameters through OperatePageUtils. Page ids come from findMenuPageId, which
 * subclasses reuse to find open menu pages.
 */
package kd.bos.portal.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppElement;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.aicommand.DefaultAICommand;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.OperatePageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class OpenMenuAICommand extends DefaultAICommand {

	private static final Log log = LogFactory.getLog(OpenMenuAICommand.class);

	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String BOSFORMMETA = "bos_formmeta";
	private static final String SELECTKEYS = "number, inheritpath";
	private static final String KEYNUMBER = "number";
	private static final String APPNAME = "appname";
	private static final String APPMAINNUMBER = "appmainnumber";
	private static final String BIZAPPID = "bizappid";

	/**
	 * Builds a child page id by appending the target view's page id to the menu or form id. For
	 * example, menuId "m01" on page "root9" gives "m01root9". Every lookup of an open menu or form
	 * page in this class uses this id.
	 */
	protected String findMenuPageId(IFormView targetView, String menuId) {
		return menuId + targetView.getPageId();
	}

	protected IFormView getMenuView(IFormView targetView, String menuId) {
		return targetView.getView(findMenuPageId(targetView, menuId));
	}

	private String getNoappsetMsg() {
		return ResManager.loadKDString("应用首页没有配置，请配置后再试。", "OpenMenuAICommand_0", BOS_PORTAL_PLUGIN, new Object[0]);
	}

	private String getNoexistMsg() {
		return ResManager.loadKDString("应用首页页面不存在。", "OpenMenuAICommand_1", BOS_PORTAL_PLUGIN, new Object[0]);
	}

	private String getParamserrMsg() {
		return ResManager.loadKDString("传入参数不对，无法继续找到对应页面。", "OpenMenuAICommand_2", BOS_PORTAL_PLUGIN, new Object[0]);
	}

	@Override
	protected void execute() {
		long start = System.currentTimeMillis();
		// Parameters are checked in a fixed priority: menuId, then uiname, then formId with pkId,
		// then formId alone, then bizappId. For example, formId plus pkId with no menuId or uiname
		// opens a bill. A set matching none of these is only logged.
		if (params.getParameter("menuId") != null) {
			String menuId = (String) params.getParameter("menuId");
			openMenuByMenuId(menuId);
		}
		else if (params.getParameter("uiname") != null) {
			String uiName = (String) params.getParameter("uiname");
			openMenuByUIName(uiName);
		} 
		else if (params.getParameter("formId") != null && params.getParameter("pkId") != null) {
			String formId = (String) params.getParameter("formId");
			Object pkId = params.getParameter("pkId");
			openBill(formId, pkId);
		}
		else if (params.getParameter("formId") != null) {
			String formId = (String) params.getParameter("formId");
			openMenuByFormId(formId);
		} else if (params.getParameter("bizappId") != null) {
			String appId = (String) params.getParameter("bizappId");
			openApp(appId);
		} else {
			log.error("参数：无法匹配打开行为--" + SerializationUtils.toJsonString(this.getParams()));
		}
		// The elapsed time covers whichever branch ran, including those that returned early after
		// a notification.
		long end = System.currentTimeMillis();
		OpenMenuAICommand.log.info("openMenu take time:" + (end - start));
	}

	protected void openApp(String appId) {
		// Resolves the app number from the id, then the cached app info. An id with no info fails
		// with a KDException rather than a notification.
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		if (appInfo == null) {
			throw new KDException("appId :" + appId + ResManager.loadKDString("对应 appInfo 为空", "OpenMenuAICommand_3", BOS_PORTAL_PLUGIN, new Object[0]));
		}
		String mainPageId = appInfo.getHomeId();
		String name = appInfo.getName().getLocaleValue();
		// A blank home id means no home page is configured, so the user gets a tip and nothing
		// opens.
		if (mainPageId == null || mainPageId.trim().length() == 0) {
			this.targetView.showTipNotification(this.getNoappsetMsg(), 3000);
			return;
		}
		// The home form's metadata record is loaded only to read its number. A missing record
		// yields a tip instead.
		DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, BOSFORMMETA, "number, inheritpath");
		if (pageObject == null) {
			this.targetView.showTipNotification(this.getNoexistMsg(), 3000);
			return;
		}
		String mainPageNumber = pageObject.getString(KEYNUMBER);
		// The view, app name and home page number are put into the map returned by getPara before
		// that map is read again for openAppTab.
		Map<String, Object> para = this.params.getPara();
		para.put("view", this.targetView);
		para.put(APPNAME, name);
		para.put(APPMAINNUMBER, mainPageNumber);
		OpenPageUtils.openAppTab(appId, null, this.params.getPara(), this.targetView);
	}

	private void openBill(String formId, Object pkId) {
		List<Map<String, Object>> formInfos = null;
		// An empty result shows a parameter error. Otherwise each returned form info is handled in
		// turn, opening its app tab and then the bill.
		formInfos = OperatePageUtils.getFormInfoByFormId(formId, false);
		if (!formInfos.isEmpty()) {
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);
				String appId = (String) formInfo.get(BIZAPPID);

				// A fresh copy is made per entry, so the view and pkId added below never go into
				// this.params.
				Map<String, Object> tmpParams = new HashMap<>();
				tmpParams.putAll(this.params.getPara());
				tmpParams.put("view", this.targetView);
				
				AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appId);
				AppElement appElement = appMetadata.getAppElement();

				String mainPageId = appElement.getMainFormID();
				// A blank main form or missing metadata returns from the whole method, so any
				// later form infos are not processed.
				if (mainPageId == null || mainPageId.trim().length() == 0) {
					this.targetView.showTipNotification(this.getNoappsetMsg(), 3000);
					return;
				}
				DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, BOSFORMMETA, "number, inheritpath");
				if (pageObject == null) {
					this.targetView.showTipNotification(this.getNoexistMsg(), 3000);
					return;
				}
				String mainPageNumber = pageObject.getString(KEYNUMBER);
				
				tmpParams.put(APPNAME, appMetadata.getName().getLocaleValue());
				tmpParams.put(APPMAINNUMBER, mainPageNumber);
				// pkId cannot be null here, because execute only routes to this method when it is
				// present. It is passed on as a string.
				tmpParams.put("pkId", pkId.toString());				
				
				OpenPageUtils.openAppTab(appId, null, tmpParams, this.targetView);
				// The view entry is used for openAppTab and is removed before the copy goes to
				// openBill.
				tmpParams.remove("view");
				// If the form's page (form id plus target page id) is already open, it is reloaded
				// with the original parameters. Otherwise the bill is opened with the copied
				// parameters.
				IFormView formIdPage = this.targetView.getView(this.findMenuPageId(this.targetView, formId));
				if (formIdPage != null) {
					OperatePageUtils.reloadData(this.targetView, formIdPage, this.params);
				} else {
					OperatePageUtils.openBill(appId, formId, tmpParams, this.targetView);
				}
			}
		} else {
			this.targetView.showErrorNotification(this.getParamserrMsg());
		}
	}	

	private void openMenuByMenuId(String menuId) {
		String bizappId = (String) params.getParameter("bizappId");
		// Both menuId and bizappId must be non-blank, otherwise an error is shown and nothing
		// opens.
		if (StringUtils.isBlank(menuId) || StringUtils.isBlank(bizappId)){
			this.targetView.showErrorNotification(ResManager.loadKDString("AI命令【打开菜单】，传入参数menuId 或者 bizappId 为空，无法打开对应菜单", "OpenMenuAICommand_4", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		// The page is looked up before openMenu, so the reload below runs only when the menu was
		// already open. A menu opened fresh by this call is not reloaded.
		IFormView menuPage = this.targetView.getView(this.findMenuPageId(this.targetView, menuId));	
		log.info(String.format("准备打开菜单-----menuId:%s  应用Id:%s  参数：%s", menuId, bizappId, params.toString()));	
		OpenPageUtils.openMenu(this.targetView, menuId, bizappId, this.params.getPara());	
		if (menuPage != null) {
			log.info(String.format("准备重新加载菜单-----menuId:%s  应用Id:%s  参数：%s", menuId, bizappId, params.toString()));	
			OperatePageUtils.reloadData(this.targetView, menuPage, this.params);
		}
	}

	private void openMenuByFormId(String formId) {
		List<Map<String, Object>> formInfos = null;
		// Each entry either carries a menu id or not, and that decides the path. An empty list
		// shows a parameter error.
		formInfos = OperatePageUtils.getFormInfoByFormId(formId);
		if (!formInfos.isEmpty()) {
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);
				String appId = (String) formInfo.get(BIZAPPID);
				String menuId = (String) formInfo.get("menuid");
				// Without a menu, the form is reached through its app tab as in openBill but
				// without a pkId. A blank main form or missing metadata ends the whole method.
				if (StringUtils.isBlank(menuId)) {
					Map<String, Object> tmpParams = new HashMap<>();
					tmpParams.putAll(this.params.getPara());
					tmpParams.put("view", this.targetView);
					
					AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appId);
					AppElement appElement = appMetadata.getAppElement();

					String mainPageId = appElement.getMainFormID();
					if (mainPageId == null || mainPageId.trim().length() == 0) {
						this.targetView.showTipNotification(this.getNoappsetMsg(), 3000);
						return;
					}
					DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, BOSFORMMETA, "number, inheritpath");
					if (pageObject == null) {
						this.targetView.showTipNotification(this.getNoexistMsg(), 3000);
						return;
					}
					String mainPageNumber = pageObject.getString(KEYNUMBER);
					
					tmpParams.put(APPNAME, appMetadata.getName().getLocaleValue());
					tmpParams.put(APPMAINNUMBER, mainPageNumber);					
					
					OpenPageUtils.openAppTab(appId, null, tmpParams, this.targetView);
					tmpParams.remove("view");
					IFormView formIdPage = this.targetView.getView(this.findMenuPageId(this.targetView, formId));
					if (formIdPage != null) {
						OperatePageUtils.reloadData(this.targetView, formIdPage, this.params);
					} else {
						OperatePageUtils.openBill(appId, formId, tmpParams, this.targetView);
					}
				} else {
					// With a menu, an already open menu page is opened again and then reloaded.
					// Otherwise menuId is first recorded on this.params, so the parameters carry
					// it from then on, including for later entries.
					IFormView menuPage = this.targetView.getView(this.findMenuPageId(this.targetView, menuId));
					if (menuPage != null) {
						OpenPageUtils.openMenu(this.targetView, menuId, appId, this.params.getPara());
						OperatePageUtils.reloadData(this.targetView, menuPage, this.params);
					} else {
						this.params.setParameter("menuId", menuId);
						OpenPageUtils.openMenu(this.targetView, menuId, appId, this.params.getPara());
					}
				}
			}
		} else {
			this.targetView.showErrorNotification(this.getParamserrMsg());
		}
	}

	private void openMenuByUIName(String uiName) {
		List<Map<String, Object>> formInfos = null;
		// Each form matching the UI name opens its menu. The menu page is reloaded when it already
		// exists, the same way as the menu branch of openMenuByFormId.
		formInfos = OperatePageUtils.getFormInfoByName(uiName);
		if (!formInfos.isEmpty()) {
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);
				String appId = (String) formInfo.get(BIZAPPID);
				String menuId = (String) formInfo.get("menuid");
				if (StringUtils.isBlank(menuId)) {
					this.targetView.showErrorNotification(
							ResManager.loadKDString(" 该表单没有对应的菜单项", "OpenMenuAICommand_5", BOS_PORTAL_PLUGIN, new Object[0]));
				}
				IFormView menuPage = this.targetView.getView(this.findMenuPageId(this.targetView, menuId));
				if (menuPage != null) {
					OpenPageUtils.openMenu(this.targetView, menuId, appId, this.params.getPara());
					OperatePageUtils.reloadData(this.targetView, menuPage, this.params);
				} else {
					this.params.setParameter("menuId", menuId);
					OpenPageUtils.openMenu(this.targetView, menuId, appId, this.params.getPara());
				}
			}
		} else {
			this.targetView.showErrorNotification(this.getParamserrMsg());
		}
	}

}
