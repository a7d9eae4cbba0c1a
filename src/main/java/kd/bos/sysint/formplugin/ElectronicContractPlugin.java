/*
 * Handles toolbar clicks on a list of e-contract signing records. Each action first loads the
 * single selected record through selectOneRow, which requires it to be audited and enabled. The
 * action then either calls ElectronicContractHelper and saves fields from its JSON reply, or opens
 * a modal child page. The actions build on each other: applyKdappid stores kdappid and uuid,
 * registration needs them and stores companyid, authurl and isauthed, and authentication, seal
 * upload and SMS invitation need those in turn. Provider actions read kdappid and uuid from the
 * record itself, while the partner (biz) actions read them from the record referenced by
 * contractsub.
 */
package kd.bos.sysint.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;

public class ElectronicContractPlugin extends AbstractListPlugin {

	/**
	 * Resource project passed to every ResManager.loadKDString call, so localized texts are looked
	 * up under this name.
	 */
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	/**
	 * Names of fields on the list's records; KDAPPID, PHONE, AUTHURL and SIGNATUREID are also
	 * reused as parameter keys in the maps handed to child pages.
	 */
	private static final String KDAPPID = "kdappid";

	private static final String PHONE = "phone";

	private static final String ISAUTHED = "isauthed";

	private static final String AUTHURL = "authurl";

	/**
	 * Key read from the registration reply's data object and used as a child-page parameter name;
	 * it is not a record field.
	 */
	private static final String USER_ID = "userId";

	private static final String CONTRACTSUB = "contractsub";

	private static final String COMPANYID = "companyid";

	private static final String UUID = "uuid";

	private static final String COMPANYSEAL = "companyseal";

	private static final String SIGNATUREID = "signatureid";

	/**
	 * Error code for every KDException thrown by selectOneRow; the calling actions catch it and
	 * show only its message as a tip.
	 */
	private static final String SYS_BASE_SELECT_ONE_ROW_ERROR="sys.base.selectOneRowError";

	private static Log logger = LogFactory.getLog(ElectronicContractPlugin.class);

	/**
	 * 企业认证回调地址，相对路径，拼接在系统地址之后
	 */
	private static final String VERIFY_NOTIFY_URI = "kapi/app/base/verifyNotify";

	/**
	 * 上传印章页面关闭回调的标识
	 */
	private static final String UPLOAD_SEAL = "uploadSeal";

	/**
	 * 短信邀请页面关闭回调的标识
	 */
	private static final String SEND_MESSAGE = "sendMessage";

	/**
	 * Localized tip used by doRegister, doUploadSeal and doSendMessage when no kdappid is
	 * available, telling the user to run the merchant application first.
	 */
	private String getDescription() {
		return ResManager.loadKDString("Kdappid不能为空，请先执行商户申请操作。", "ElectronicContractPlugin_0",
				BOS_PORTAL_PLUGIN, new Object[0]);
	}

	/**
	 * Routes toolbar item keys to actions after the base handling; an unknown key does nothing,
	 * and each action reloads its own record rather than sharing state with the others.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "applykdappid":
			// 商户申请
			this.applyKdappid();
			break;
		case "companyregister":
			// 协议服务商企业注册
			this.companyRegister();
			break;
		case "companyauth":
			// 协议服务商企业认证
			this.companyAuth();
			break;
		case "uploadseal":
			// 协议服务商上传印章
			this.uploadSeal();
			break;
		case "bizpartnerregister":
			// 协作企业注册
			this.bizpartnerRegister();
			break;
		case "bizuploadseal":
			// 协作企业上传印章
			this.bizUploadSeal();
			break;
		case "btnsms":
			// 服务商短信邀请
			this.sendMessage();
			break;
		case "bizbtnsms":
			// 协作企业短信邀请
			this.bizSendMessage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 商户申请
	 */
	private void applyKdappid() {
		// Any exception, including the KDException from selectOneRow or a missing JSON field, is
		// logged and its message shown as a tip, so a failed action only produces a notification.
		try {
			DynamicObject data = selectOneRow();
			// The company name comes from the record's fiorg reference; a blank name stops the
			// action before any remote call.
			DynamicObject fiorg = (DynamicObject) data.get("fiorg");
			String name = fiorg.getString("ffirmname");
			if (StringUtils.isBlank(name)) {
				this.getView().showTipNotification(ResManager
						.loadKDString("公司名称不能为空。", "ElectronicContractPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			// 已有kdappid则不再重复申请
			String kdAppid = data.getString(KDAPPID);
			if (StringUtils.isNotEmpty(kdAppid)) {
				this.getView().showTipNotification(ResManager.loadKDString("商户申请已成功，请勿重复申请。",
						"ElectronicContractPlugin_18", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			String response = ElectronicContractHelper.applyKdappid(name);
			// The helper returns a JSON string with code, msg and data. Code "0" is success; any
			// other code shows msg after the failure prefix, with code 103 replaced by a localized
			// name-taken message.
			JSONObject json = (JSONObject) JSON.parse(response);
			String code = json.get("code").toString();
			if (!"0".equals(code)) {
				String msg = json.get("msg").toString();
				if ("103".equals(code)) {
					msg = ResManager.loadKDString("名称已被占用。", "ElectronicContractPlugin_2", BOS_PORTAL_PLUGIN,
							new Object[0]);
				}
				this.getView().showTipNotification(
						ResManager.loadKDString("商户申请失败，", "ElectronicContractPlugin_3", BOS_PORTAL_PLUGIN, new Object[0])
								+ msg);
				return;
			}
			// On success, data carries kdAppId and uuid; both are written back and saved so the
			// later registration, seal and SMS actions can read them from this record.
			JSONObject contentJson = (JSONObject) json.get("data");
			String kdappid = contentJson.get("kdAppId").toString();
			String uuid = contentJson.get("uuid").toString();
			data.set(KDAPPID, kdappid);
			data.set(UUID, uuid);
			SaveServiceHelper.update(data);
			((IListView) this.getView()).refresh();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("商户申请成功。", "ElectronicContractPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--applyKdappid", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * 企业注册
	 */
	private void companyRegister() {
		try {
			DynamicObject dyObj = selectOneRow();
			// isauthed "1" is what doRegister writes after a successful registration, so this
			// check blocks registering the same record twice.
			String isauthed = dyObj.getString(ISAUTHED);
			if ("1".equals(isauthed)) {
				this.getView().showTipNotification(ResManager.loadKDString("企业已注册成功，请勿重复操作。",
						"ElectronicContractPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			String kdappid = dyObj.get(KDAPPID).toString();
			// uuid is passed on as the key paired with kdappid in the helper call; a blank kdappid
			// is reported later by doRegister.
			String key = dyObj.getString("uuid");
			String appid = dyObj.getString("appid");
			String phone = dyObj.getString(PHONE);
			DynamicObject fiorg = (DynamicObject) dyObj.get("fiorg");
			String name = fiorg.getString("ffirmname");
			// Here the name and credit code both come from fiorg, while bizpartnerRegister takes
			// them from the bizpartner reference.
			String icCode = fiorg.getString("uniformsocialcreditcode");
			this.doRegister(dyObj, name, appid, icCode, kdappid, key, phone);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--companyRegister", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * 企业注册
	 */
	private void bizpartnerRegister() {
		try {
			DynamicObject dyObj = selectOneRow();
			String isauthed = dyObj.getString(ISAUTHED);
			if ("1".equals(isauthed)) {
				this.getView().showTipNotification(ResManager.loadKDString("企业已注册成功，请勿重复操作。",
						"ElectronicContractPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			String phone = dyObj.getString(PHONE);
			// For a partner record, the merchant credentials (kdappid, uuid, appid) come from the
			// contract subject referenced by contractsub, but the phone and the registration
			// results stay on this record.
			DynamicObject contractSubject = dyObj.getDynamicObject(CONTRACTSUB);
			String kdappid = contractSubject.getString(KDAPPID);
			String key = contractSubject.getString(UUID);
			String appid = contractSubject.getString("appid");
			DynamicObject bizPartner = dyObj.getDynamicObject("bizpartner");
			String name = bizPartner.getString("name");
			String icCode = bizPartner.getString("societycreditcode");
			this.doRegister(dyObj, name, appid, icCode, kdappid, key, phone);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--bizpartnerRegister", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Shared by both registration actions. Checks kdappid, name and credit code in that order,
	 * shows the first missing one and returns, then builds the request and calls the helper. On
	 * success it saves authurl, companyid and isauthed=1 onto dyObj. Exceptions propagate to the
	 * calling action's catch.
	 */
	private void doRegister(DynamicObject dyObj, String name, String appid, String icCode, String kdappid, String key, String phone) {
		if (StringUtils.isBlank(kdappid)) {
			this.getView().showTipNotification(this.getDescription());
			return;
		}
		if (StringUtils.isBlank(name)) {
			this.getView().showTipNotification(ResManager
					.loadKDString("公司名称不能为空。", "ElectronicContractPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (StringUtils.isBlank(icCode)) {
			this.getView().showTipNotification(ResManager.loadKDString("统一社会信用代码不能为空。",
					"ElectronicContractPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		// The same credit code fills icCode, orgCode and taxCode; isKdApp, pageModify and
		// verifyedWay are sent as fixed strings.
		Map<String, String> data = new HashMap<>(16);
		data.put("name", name);
		data.put("isKdApp", "true");
		data.put("appId", appid);
		data.put("icCode", icCode);
		data.put("orgCode", icCode);
		data.put("taxCode", icCode);
		data.put("pageModify", "1");
		data.put("verifyedWay", "0");
		data.put("mobile", phone);
		RequestContext context = RequestContext.get();
		String url = context.getClientFullContextPath();
		// Appending a missing slash keeps the relative callback URI from being glued onto the last
		// path segment, giving <context path>/kapi/app/base/verifyNotify?accountId=<account id>&.
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		data.put("verifyNotifyUrl", url + VERIFY_NOTIFY_URI + "?accountId=" + context.getAccountId() + "&");
		// debug回调地址
		logger.info(String.format("ElectronicContractPlugin--kdappid:%s,--verifyNotifyUrl:%s", kdappid,
				data.get("verifyNotifyUrl")));
		String response = ElectronicContractHelper.companyRegister(kdappid, key, data);
		JSONObject json = (JSONObject) JSON.parse(response);
		// Same reply shape as applyKdappid; here code 101 is replaced by a localized hint to check
		// the appid.
		String code = json.get("code").toString();
		if (!"0".equals(code)) {
			String msg = json.get("msg").toString();
			if ("101".equals(code)) {
				msg = ResManager.loadKDString("请检查appid是否正确。", "ElectronicContractPlugin_7", BOS_PORTAL_PLUGIN,
						new Object[0]);
			}
			this.getView().showTipNotification(
					ResManager.loadKDString("企业注册失败，", "ElectronicContractPlugin_8", BOS_PORTAL_PLUGIN, new Object[0])
							+ msg);
			return;
		}
		// data.userId becomes companyid, which seal upload and SMS invitation require, and
		// data.url becomes authurl, which companyAuth opens.
		JSONObject contentJson = (JSONObject) json.get("data");
		String userId = contentJson.get(USER_ID).toString();
		String authurl = contentJson.get("url").toString();
		dyObj.set(AUTHURL, authurl);
		dyObj.set(COMPANYID, userId);
		dyObj.set(ISAUTHED, 1);
		SaveServiceHelper.update(dyObj);
		((IListView) this.getView()).refresh();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("企业注册成功。", "ElectronicContractPlugin_9", BOS_PORTAL_PLUGIN, new Object[0]));
	}

	/**
	 * 企业认证
	 */
	private void companyAuth() {
		try {
			DynamicObject dyObj = selectOneRow();
			String isauthed = dyObj.getString(ISAUTHED);
			// Authentication needs a prior registration because it opens the authurl that
			// registration stored; resultcode "1" is then treated as already authenticated.
			if (!"1".equals(isauthed)) {
				this.getView().showTipNotification(ResManager.loadKDString("注册状态需为已注册才可执行企业认证操作。",
						"ElectronicContractPlugin_10", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			String resultcode = dyObj.getString("resultcode");
			// 已经认证
			if ("1".equals(resultcode)) {
				this.getView().showTipNotification(ResManager.loadKDString("企业已认证成功，请勿重复操作。",
						"ElectronicContractPlugin_11", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			String authUrl = dyObj.getString(AUTHURL);
			// Opens the URL stored from the registration reply; nothing is saved here.
			this.getView().openUrl(authUrl);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--companyAuth", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Provider seal upload: reads the credentials, the current signature id and the seal path from
	 * the selected record and hands them to doUploadSeal.
	 */
	private void uploadSeal() {
		try {
			DynamicObject dyObj = selectOneRow();
			String kdappid = dyObj.get(KDAPPID).toString();
			String companysealPath = dyObj.getString(COMPANYSEAL);
			String key = dyObj.getString(UUID);
			String userId = dyObj.getString(COMPANYID);
			String signatureid = dyObj.getString(SIGNATUREID);
			doUploadSeal(kdappid, key, userId, signatureid, companysealPath);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--uploadSeal", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Partner seal upload: kdappid and uuid come from the contractsub record, while companyid,
	 * signature id and seal path come from the selected record.
	 */
	private void bizUploadSeal() {
		try {
			DynamicObject dyObj = selectOneRow();
			String companysealPath = dyObj.getString(COMPANYSEAL);
			DynamicObject contractSubject = dyObj.getDynamicObject(CONTRACTSUB);
			String kdappid = contractSubject.getString(KDAPPID);
			String key = contractSubject.getString(UUID);
			String userId = dyObj.getString(COMPANYID);
			String signatureid = dyObj.getString(SIGNATUREID);
			doUploadSeal(kdappid, key, userId, signatureid, companysealPath);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--bizUploadSeal", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Requires a kdappid and then a registered company id before it opens the upload page as a
	 * modal form with these values as custom parameters; the page's result is handled in
	 * closedCallBack under UPLOAD_SEAL.
	 */
	private void doUploadSeal(String kdappid, String key, String userId, String signatureid, String companysealPath) {
		if (StringUtils.isBlank(kdappid)) {
			this.getView().showTipNotification(this.getDescription());
			return;
		}
		if (StringUtils.isBlank(userId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("企业未注册，请先注册。", "ElectronicContractPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put(KDAPPID, kdappid);
		map.put("key", key);
		map.put(USER_ID, userId);
		map.put(SIGNATUREID, signatureid);
		map.put("companysealPath", companysealPath);
		this.showForm("uploadsealpage", map, UPLOAD_SEAL);
	}

	/**
	 * Provider SMS invitation: all values come from the selected record.
	 */
	private void sendMessage() {
		try {
			DynamicObject dyObj = selectOneRow();
			String userId = dyObj.getString(COMPANYID);
			String authurl = dyObj.getString(AUTHURL);
			String kdappid = dyObj.getString(KDAPPID);
			String key = dyObj.getString(UUID);
			String phone = dyObj.getString(PHONE);
			this.doSendMessage(kdappid, key, authurl, userId, phone);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--sendMessage", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Checks the company id before kdappid, the reverse of doUploadSeal, so a record missing both
	 * shows the not-registered tip here. The invitation page receives the auth URL and phone and
	 * reports back under SEND_MESSAGE.
	 */
	private void doSendMessage(String kdappid, String key, String authurl, String userId, String phone) {
		if (StringUtils.isBlank(userId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("企业未注册，请先注册。", "ElectronicContractPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (StringUtils.isBlank(kdappid)) {
			this.getView().showTipNotification(this.getDescription());
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put(USER_ID, userId);
		map.put(AUTHURL, authurl);
		map.put(KDAPPID, kdappid);
		map.put("key", key);
		map.put(PHONE, phone);
		this.showForm("sendmessagepage", map, SEND_MESSAGE);
	}

	/**
	 * Opens formId as a modal dialog with customParams and registers this plugin as the close
	 * callback under actionId, which closedCallBack uses to tell the seal page from the SMS page.
	 */
	private void showForm(String formId, Map<String, Object> customParams, String actionId) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(formId);
		fsp.setCustomParams(customParams);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		// 以模态方式弹出子页面
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Handles the two child pages by actionId; a null return value does nothing.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (SEND_MESSAGE.equals(actionId)) {
			// 发送短信邀请
			Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
			if (result != null) {
				Object code = result.get("code");
				String msg = result.get("message").toString();
				// Success only when code is an Integer equal to 0, because equals(0) compares with
				// a boxed Integer; any other value or type shows msg as a tip.
				if (code != null && code.equals(0)) {
					this.getView().showSuccessNotification(msg);
				} else {
					this.getView().showTipNotification(msg);
				}
			}
		} else if (UPLOAD_SEAL.equals(actionId)) {
			// 上传电子印章
			Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
			if (result != null) {
				String signatureId = result.get("signatureId").toString();
				String companyseal = result.get(COMPANYSEAL).toString();
				// pkid and entityName were cached by the selectOneRow call made before the seal
				// page opened, so the record is reloaded by that key rather than from the current
				// list selection.
				String pkid = (String) this.getPageCache().get("pkid");
				String entityName = (String) this.getPageCache().get("entityName");
				DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkid), entityName);
				data.set(SIGNATUREID, signatureId);
				data.set(COMPANYSEAL, companyseal);
				SaveServiceHelper.update(data);
				this.getView().showSuccessNotification(ResManager.loadKDString("上传签章成功。",
						"ElectronicContractPlugin_13", BOS_PORTAL_PLUGIN, new Object[0]));
			}
		}
	}

	/**
	 * Partner SMS invitation: kdappid and uuid come from contractsub, and the rest comes from the
	 * selected record.
	 */
	private void bizSendMessage() {
		try {
			DynamicObject dyObj = selectOneRow();
			String userId = dyObj.getString(COMPANYID);
			String phone = dyObj.getString(PHONE);
			String authurl = dyObj.getString(AUTHURL);
			DynamicObject contractSubject = dyObj.getDynamicObject(CONTRACTSUB);
			String kdappid = contractSubject.getString(KDAPPID);
			String key = contractSubject.getString(UUID);
			this.doSendMessage(kdappid, key, authurl, userId, phone);
		} catch (Exception e) {
			logger.error("ElectronicContractPlugin--bizSendMessage", e);
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Returns a freshly loaded record for the single selected list row. It throws KDException with
	 * a localized message for zero or several selected rows, a status other than "C", or enable
	 * "0". The message reaches the user through each caller's catch.
	 */
	private DynamicObject selectOneRow() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() != 1) {
			String message;
			if (rows.size() > 1) {
				message = ResManager.loadKDString("只能选择一行数据。", "ElectronicContractPlugin_14", BOS_PORTAL_PLUGIN,
						new Object[0]);
			} else {
				message = ResManager.loadKDString("请选择要执行的数据。", "ElectronicContractPlugin_15", BOS_PORTAL_PLUGIN,
						new Object[0]);
			}
			throw new KDException(new ErrorCode(SYS_BASE_SELECT_ONE_ROW_ERROR, message));
		}
		ListSelectedRow row = rows.get(0);
		long id = (Long) row.getPrimaryKeyValue();
		// The entity type is resolved from the list's bill form id, so the record is loaded as
		// whichever bill this list shows.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = (String) listShowParameter.getBillFormId();
		String entityName = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		DynamicObject data = BusinessDataServiceHelper.loadSingle(id, entityName);
		String status = data.getString("status");
		if (!"C".equals(status)) {
			throw new KDException(new ErrorCode(SYS_BASE_SELECT_ONE_ROW_ERROR,
					ResManager.loadKDString("数据状态需要为已审核。", "ElectronicContractPlugin_16", BOS_PORTAL_PLUGIN, new Object[0])));
		}
		String enable = data.getString("enable");
		if ("0".equals(enable)) {
			throw new KDException(new ErrorCode(SYS_BASE_SELECT_ONE_ROW_ERROR,
					ResManager.loadKDString("使用状态需要为启用。", "ElectronicContractPlugin_17", BOS_PORTAL_PLUGIN, new Object[0])));
		}
		// Cached as strings for closedCallBack, which reloads the record with Long.valueOf(pkid)
		// after the seal page closes; each successful call overwrites the previous values.
		this.getPageCache().put("pkid", id + "");
		this.getPageCache().put("entityName", entityName);
		return data;
	}

}
