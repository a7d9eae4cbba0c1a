/*
 * Dialog plugin that shows a privacy statement and records the user's agreement or withdrawal. The
 * statement arrives as a JSON string in the "data" custom parameter. Its raw text and its
 * "location" are cached in the page cache, because later button clicks and confirm callbacks read
 * them back from there. OK saves agreement status 1 and closes the dialog. Cancel and backout open
 * a Yes/No confirmation; on Yes, the status carried in the confirmation is saved and the user is
 * logged out.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * 功能描述：隐私声明操作界面插件
 */
public class PrivacyStatementOperationPlugin extends AbstractFormPlugin {
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String BTN_BACKOUT = "btnbkout";
	private static final String BTN_ISEE = "btnisee";
	private static final String LOCATION = "location";
	private static final String DISAGREE_CONFIRM = "disagree_comfirm";
	/**
	 * Saved as isagree when a user on the search page withdraws an earlier agreement; the
	 * non-search-page refusal saves "0".
	 */
	private static final String BACKOUT_STATUS = "2";
	private static final String AGREE_STATUS = "1";
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { BTN_CANCEL, BTN_OK, BTN_BACKOUT});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
		// Everything below, including the page cache entries, happens only when a non-blank data
		// parameter was passed.
		if (StringUtils.isNotBlank(data)) {
			Map<String, String> mapData = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
			String content = mapData.get("content");
			Html html = (Html) this.getControl("htmlap");
			html.setConent(String.format("<div>%s</div>", new Object[] { content }));

			this.getPageCache().put("data", data);
			this.getPageCache().put(LOCATION, mapData.get("location"));
			
			String location = mapData.get("location");
			if ("searchPage".equals(location)) {
				//查询隐私声明页面隐藏确定和取消按钮
				this.getView().setVisible(Boolean.FALSE, new String[] { BTN_CANCEL, BTN_OK });
				String userid = mapData.get("userid");
				String useridCtx = RequestContext.get().getUserId();
				if (!useridCtx.equals(userid)){
					this.getView().setVisible(Boolean.FALSE, new String[] { BTN_BACKOUT });
				} else {
					this.getView().setVisible(Boolean.FALSE, new String[] { BTN_ISEE });
				}
				
				String isagree = mapData.get("isagree");
				if (!AGREE_STATUS.equals(isagree)) {
					this.getView().setVisible(Boolean.FALSE, new String[] { BTN_BACKOUT });
					this.getView().setVisible(Boolean.TRUE, new String[] { BTN_ISEE });
				}
			}else {
				//其他隐私声明页面显示确定和取消按钮
				this.getView().setVisible(Boolean.FALSE, new String[] { BTN_BACKOUT, BTN_ISEE });
			}

			Map<String, Object> controlMetadata = new HashMap();
			controlMetadata.put("isShowClose", Boolean.FALSE);
			// Turns off the close button on the root control, so the dialog is left through its
			// own buttons.
			this.getView().updateControlMetadata(this.getView().getRootControl().getKey(), controlMetadata);
			this.getView().updateView("htmlap");
		}
	}
	
	@Override
	public void click(EventObject evt) {
	    super.click(evt);
	    String key = ((Control) evt.getSource()).getKey();

	    switch(key) {
	    case BTN_OK:
	    	agreeSign();
	    	// Agreement is saved before the view closes.
	    	this.getView().close();
	    	break;
	    case BTN_CANCEL:
	    	disagreeSign();
	    	// Cancel and backout both end in disagreeSign, which picks the message and status from
	    	// the cached location.
	    	break;
	    case BTN_BACKOUT:
	    	disagreeSign();
	    	break;
		default:
			break;
	    }
	}
	
	private void agreeSign() {
		saveEntity(1);
		// The cached data is dropped once agreement has been saved.
		this.getPageCache().remove("data");
	}
	
	private void disagreeSign() {
		String location = this.getPageCache().get(LOCATION);
		if ("searchPage".equals(location)) {
			// The last argument travels with the confirmation as its custom value, and
			// confirmCallBack saves it as the isagree status: "2" here and "0" in the other
			// branch.
			this.getView().showConfirm(
					ResManager.loadKDString("撤销同意服务条款，是否退出账号？", "PrivacyStatementOperationPlugin_0",
							BOS_PORTAL_PLUGIN, new Object[0]),
					null, MessageBoxOptions.YesNo, null,
					new ConfirmCallBackListener("disagree_comfirm", this), null, BACKOUT_STATUS);
		}else {
			this.getView().showConfirm(
					ResManager.loadKDString("尚未同意服务条款，是否退出账号？", "PrivacyStatementOperationPlugin_1",
							BOS_PORTAL_PLUGIN, new Object[0]),
					null, MessageBoxOptions.YesNo, null,
					new ConfirmCallBackListener("disagree_comfirm", this), null, "0");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String value = mbce.getCustomVaule();
		String callBackId = mbce.getCallBackId();
		// The id matches the one given to ConfirmCallBackListener in disagreeSign.
		if (callBackId.equals("disagree_comfirm")) {
			// Choosing No leaves the dialog open with nothing saved; choosing Yes saves the status
			// before logging out.
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				//保存签名记录，再退出用户
				saveEntity(Integer.valueOf(value));
				loginout();
			}
		}
	}
	
	/**
	 * 用户退出
	 */
	private void loginout() {
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);

		Map<String, String> mpURL = new HashMap();
		mpURL.put("url", "auth/logout.do");
		mpURL.put("openStyle", "0");
		// Queues a client action that opens the logout URL; the open style "0" is passed through
		// as given.
		proxy.addAction("openUrl", mpURL);
		
		// Writes an application log entry for the logout with the current user, org, time, client
		// type and IP.
		AppLogInfo appLogInfo = new AppLogInfo();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		appLogInfo.setUserID(userId);
		appLogInfo.setOrgID(RequestContext.get().getOrgId());
		appLogInfo.setOpTime(new Date());
		appLogInfo.setOpName(ResManager.loadKDString("退出", "PrivacyStatementOperationPlugin_2",
				BOS_PORTAL_PLUGIN, new Object[0]));
		appLogInfo.setOpDescription(ResManager.loadKDString("退出成功", "PrivacyStatementOperationPlugin_3",
				BOS_PORTAL_PLUGIN, new Object[0]));
		appLogInfo.setBizObjID("bos_user");
		appLogInfo.setBizAppID("83bfebc8000037ac");
		appLogInfo.setClientType(RequestContext.get().getClient());
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());
		LogServiceHelper.addLog(appLogInfo);
	}
	
	private void saveEntity(Integer isagree) {
		String privacystmtParam = "privacystmt";
		String isagreeParam = "isagree";
		String modifytimeParam = "modifytime";
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		String data = this.getPageCache().get("data");
		Map<String, String> mapData = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
		String pkid = mapData.get("pkid");
		String formid = mapData.get("formid");

		// The current record is found by user and by the form of its statement, with formid taken
		// from the cached data, so each user keeps one current row per statement form.
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter privacyFilter = new QFilter("privacystmt.form", "=", formid);

		DynamicObject userPrivacy = BusinessDataServiceHelper.loadSingle("userprivacystmt",
				"id, user, privacystmt, isagree, modifytime", new QFilter[] { userFilter, privacyFilter });
		if (userPrivacy != null) {
			// Before the existing row is overwritten, its user, statement, status and time are
			// copied into a new history row. If a user who agreed (1) later withdraws, the history
			// row keeps status 1 and the old time.
			DynamicObject objForSave = BusinessDataServiceHelper.newDynamicObject("userprivacystmthistory");
			objForSave.set("user", userPrivacy.get("user"));
			objForSave.set(privacystmtParam, userPrivacy.get(privacystmtParam));
			objForSave.set(isagreeParam, userPrivacy.get(isagreeParam));
			objForSave.set(modifytimeParam, userPrivacy.get(modifytimeParam));

			SaveServiceHelper.save(new DynamicObject[] { objForSave });
		} else {
			userPrivacy = BusinessDataServiceHelper.newDynamicObject("userprivacystmt");
		}

		// The existing or new row then receives the current user, the cached statement id, the new
		// status and the current time.
		userPrivacy.set("user", userId);
		userPrivacy.set(privacystmtParam, pkid);
		userPrivacy.set(isagreeParam, isagree);
		userPrivacy.set(modifytimeParam, new Date());

		SaveServiceHelper.save(new DynamicObject[] { userPrivacy });
	}

}
