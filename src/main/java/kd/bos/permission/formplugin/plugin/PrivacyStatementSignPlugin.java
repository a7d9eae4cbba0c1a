/*
 * Backs the list of privacy statement signing records. setFilter limits rows to the current user
 * and the users they administer, unless the permission service reports charge over all users.
 * tbldetail and tblhistory both start with selectOneRow, which loads the single selected record in
 * full. tbldetail opens privacystmtsignpage with the statement text and signing state in a JSON
 * custom parameter. tblhistory opens userprivacystmthistory with a user and form map that
 * PrivacyStatementSignHistoryPlugin reads. Chat events on the list are always cancelled.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PrivacyStatementSignPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(PrivacyStatementSignPlugin.class);
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String KEY_MAINBAR = "tbmain";

	public void chat(ChatEvent e) {
		e.setCancel(true);
		return;
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { KEY_MAINBAR });
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		addUserFilter(filters);
	}

	private void addUserFilter(List<QFilter> filters) {
		RequestContext context = RequestContext.get();
		// The request context holds the user id as a string, so it is parsed to a Long for the
		// permission call.
		Long userId = Long.parseLong(context.getUserId());
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		// When the scope covers all users no condition is added, so every signing record is
		// listed.
		if (false == userScopeResult.isAllUser()) {
			List<Long> userIds = userScopeResult.getUserIDs();
			// The current user is added so their own records stay visible even when they
			// administer nobody else.
			userIds.add(userId);
			QFilter userFilter = new QFilter("user", "in", userIds);
			filters.add(userFilter);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		switch (evt.getItemKey()) {
		case "tbldetail": // 详情
			showForm();
			break;
		case "tblhistory": // 个人签署历史版本
			showHistory();
			break;
		}
	}

	// 签署历史
	private void showHistory() {
		DynamicObject dynamicObject = null;
		try {
			// selectOneRow throws unless exactly one row is selected; its message is shown as a
			// tip and nothing is opened.
			dynamicObject = selectOneRow();
		} catch (Exception e) {
			logger.error(e);
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		DynamicObject privacystmt = dynamicObject.getDynamicObject("privacystmt");
		
		ListShowParameter lsp = ShowFormHelper.createShowListForm("userprivacystmthistory", false);
				
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		

		// A record with an empty user reference gives no user to filter by, so the history list is
		// not opened.
		DynamicObject user = dynamicObject.getDynamicObject("user");
		if (user == null) {
			this.getView().showTipNotification(ResManager.loadKDString("用户不存在。","PrivacyStatementSignPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		Object userId = user.get("id");
		// The form number is passed because the history list filters on privacystmt.form.number.
		Object formid = privacystmt.getDynamicObject("form").get("number");
		
		Map<String,Object> filterMap = new HashMap<>();
		filterMap.put("userId",userId);
		filterMap.put("form",formid);
		lsp.setCustomParam("filterParams",SerializationUtils.toJsonString(filterMap));

		this.getView().showForm(lsp);
	}

	private DynamicObject selectOneRow() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Example: with three rows ticked, size() is 3 and the only-one-row message is thrown;
		// with none ticked, the select-data message is thrown.
		if (rows.size() != 1) {
			String message;
			if (rows.size() > 1) {
				message = ResManager.loadKDString("只能选择一行数据。","PrivacyStatementSignPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]);
			} else {
				message = ResManager.loadKDString("请选择要执行的数据。","PrivacyStatementSignPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]);
			}
			throw new KDException(new ErrorCode("sys.perm.selectOneRowError", message), new Object[0]);
		}
		ListSelectedRow row = rows.get(0);
		// The list row carries only the key, cast here to Long. The full record, with its user and
		// privacystmt references, is reloaded from the entity type behind this list's bill form.
		long id = ((Long) row.getPrimaryKeyValue()).longValue();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		String entityName = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entityName);
	}

	// 签署
	private void showForm() {
		DynamicObject dynamicObject = null;
		try {
			dynamicObject = selectOneRow();
		} catch (Exception e) {
			logger.error(e);
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		DynamicObject privacystmt = dynamicObject.getDynamicObject("privacystmt");
		// 重新加载隐私政策以读取content
		String pkid = privacystmt.getString("id");
		privacystmt = BusinessDataServiceHelper.loadSingle(pkid, "privacystatement");

		String content = privacystmt.getString("content_tag");
		Object formid = privacystmt.getDynamicObject("form").get("number");
		DynamicObject user = dynamicObject.getDynamicObject("user");
		// Stays null when the record has no user, and that null is still put into the map under
		// userid.
		String userId = null;
		if (user != null) {
			userId = user.getString("id");
		}
		String isagree = dynamicObject.getString("isagree");

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("privacystmtsignpage");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		// Values are all strings, so the map serialises to a flat JSON object read by the sign
		// page from its data parameter.
		Map<String, String> data = new HashMap<>();
		data.put("pkid", pkid);
		data.put("content", content);
		data.put("formid", formid.toString());
		data.put("location", "searchPage");
		data.put("isagree", isagree);
		data.put("userid", userId);
		
		fsp.setCustomParam("data", SerializationUtils.toJsonString(data));

		this.getView().showForm(fsp);
	}
}
