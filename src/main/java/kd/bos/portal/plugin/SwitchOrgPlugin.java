/*
 * Lets the user pick a business unit from a list and hands the choice back to the opening page,
 * logging each real switch. beforeClick and listRowDoubleClick store how the dialog is being left
 * in the page cache under BUTTON_KEY, and beforeClosed reads that value to decide what to return.
 * A cleared key or an empty selection returns null, a vanished org cancels the close with an
 * error, and otherwise a map of id, number, name and setDefault is returned only when something
 * actually changes.
 */
package kd.bos.portal.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class SwitchOrgPlugin extends AbstractListPlugin implements ListRowClickListener {

	/**
	 * Page-cache key read by beforeClosed; it holds a button key, the double-click marker, or
	 * nothing once btnclose has been clicked.
	 */
	private static final String BUTTON_KEY = "buttonKey";
	private static final String BUTTON_SET_DEFAULT = "btnsetdefault";

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String KEY_ENTRYENTITY = "billlistap";
	private static final String DOUBLE_CLICK = "doubleClick";

	@Override
	public void setFilter(SetFilterEvent e) {
		// 清空选择器的基础资料核心过滤条件
		e.setBasedataCoreQFilters(new ArrayList<>());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		LocaleString localeString = new LocaleString();
		localeString.setLocaleValue(
				ResManager.loadKDString("切换组织的范围为当前用户有权的业务单元。用户可以进行组织切换以实现在不同组织下开展业务，实现数据按组织隔离。", "SwitchOrgPlugin_5",
						BOS_PORTAL_PLUGIN, new Object[0]));

		// 在过滤容器上显示切换组织的提示信息
		Tips tip = new Tips();
		tip.setType("text");
		tip.setContent(localeString);
		tip.setLink(false);
		tip.setShowIcon(true);
		tip.setIsConfirm(true);
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// The tip is set as the "tips" property of the filter container, so the hint shows above
		// the org list.
		proxy.setFieldProperty("filtercontainerap", "tips", tip);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons reach beforeClick, which records their key so beforeClosed can tell a plain
		// switch from switch-and-set-default.
		addClickListeners(new String[] { "btnok", BUTTON_SET_DEFAULT });

		BillList billList = (BillList) getView().getControl(KEY_ENTRYENTITY);
		// Needed so listRowDoubleClick is called for rows of the org list.
		billList.addListRowClickListener(this);
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Marks the close as a double-click switch; beforeClosed then treats it like btnok
		// (setDefault false) but logs it under the double-click operation name.
		this.getPageCache().put(BUTTON_KEY, DOUBLE_CLICK);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) source;
			String btnKey = btn.getKey();
			// Clearing the key makes beforeClosed return null to the parent; any other button key,
			// such as "btnok" or "btnsetdefault", is kept.
			if ("btnclose".equals(btnKey)) {
				this.getPageCache().remove(BUTTON_KEY);
			} else {
				this.getPageCache().put(BUTTON_KEY, btnKey);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String btnKey = (String) this.getPageCache().get(BUTTON_KEY);
		// No key means the dialog is closing without a switch request.
		if (btnKey == null) {
			getView().returnDataToParent(null);
			return;
		}
		ListSelectedRowCollection selectedRows = ((AbstractListView) e.getSource()).getSelectedRows();
		if (CollectionUtils.isEmpty(selectedRows)) {
			getView().returnDataToParent(null);
			return;
		}
		// Only the first selected row is used, and its primary key is expected to be a Long.
		Long orgId = (Long) selectedRows.get(0).getPrimaryKeyValue();// 切换的目标组织
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,number,name");
		if (orgObj == null) {// 刷新缓存后选中的组织可能在主库里已经没有了
			// Cancelling keeps the dialog open so the user can refresh and pick again.
			e.setCancel(true);
			getView().showErrorNotification(
					ResManager.loadKDString("组织已不存在，请刷新列表并重新选择。", "SwitchOrgPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}

		Map<String, Object> returnDataMap = null;
		boolean setDefault = BUTTON_SET_DEFAULT.equals(btnKey);
		orgId = (Long) orgObj.getLong("id");
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// 若当前组织和目标组织是同一个组织，不需再切换
		if (orgId != RequestContext.get().getOrgId() || (setDefault
				&& (orgId != UserServiceHelper.getUserDefaultOrgID(userId.longValue())))) {
			// Reached when the target differs from the current org, or when setting default and
			// the target differs from the user's default org. Example: current 100, target 100,
			// default 200: btnsetdefault builds a map with setDefault true, while btnok builds
			// nothing and the parent receives null.
			returnDataMap = new HashMap<String, Object>(8);
			returnDataMap.put("orgId", orgId);
			String orgNumber = orgObj.getString("number");
			returnDataMap.put("orgNumber", orgNumber);
			String orgName = orgObj.getString("name");
			returnDataMap.put("orgName", orgName);
			returnDataMap.put("setDefault", setDefault);

			// 记录日志
			DynamicObject oldorgObj = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(RequestContext.get().getOrgId()), "bos_org", "number,name");
			// Empty strings stand in when the current org record is not found, so the log
			// description can still be formatted.
			String oldOrgNumber = "";
			String oldOrgName = "";
			if (oldorgObj != null) {
				oldOrgNumber = oldorgObj.getString("number");
				oldOrgName = oldorgObj.getString("name");
			}
			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setUserID(userId);
			appLogInfo.setOrgID(RequestContext.get().getOrgId());
			appLogInfo.setOpTime(new Date());
			String operationName = (setDefault ? ResManager.loadKDString("切换并设为默认", "SwitchOrgPlugin_1", BOS_PORTAL_PLUGIN,
					new Object[0])
					: ResManager.loadKDString("切换", "SwitchOrgPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
			if (DOUBLE_CLICK.equals(btnKey)) {// 双击切换
				operationName = ResManager.loadKDString("双击切换业务单元", "SwitchOrgPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]);
			}
			appLogInfo.setOpName(operationName);// 操作类型
			appLogInfo.setOpDescription(String.format(
					ResManager.loadKDString("从业务单元‘[%1$s]%2$s’切换到业务单元‘[%3$s]%4$s’", "SwitchOrgPlugin_3",
							BOS_PORTAL_PLUGIN, new Object[0]),
					oldOrgNumber, oldOrgName, orgNumber, orgName));

			appLogInfo.setBizObjID("pc_main_switchorg");// 日志所属业务对象的标识
			appLogInfo.setBizAppID("2deb950100005dac");// 日志所属应用的标识
			appLogInfo.setClientType(RequestContext.get().getClient());
			appLogInfo.setClientIP(RequestContext.get().getLoginIP());

			LogServiceHelper.addLog(appLogInfo);
		}
		// returnDataMap is still null here when neither condition held.
		getView().returnDataToParent(returnDataMap);
	}
}
