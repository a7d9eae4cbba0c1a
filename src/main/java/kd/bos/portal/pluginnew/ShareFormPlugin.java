/*
 * Builds a time-limited share link for one record and lets the user copy it, send it through a
 * client action, or regenerate it. On new data the custom parameters are parsed as JSON
 * (shareFormId, sharePkId, shareBillName), and ShareUrlService creates a URL valid for validtime
 * hours, 24 by default. Title, URL and tip are written to the model, and the parsed parameters and
 * URL are stored in the page cache. refreshUrl regenerates from the cached parameters with the
 * current validtime. click needs a cached URL before any button, refresh included, does anything.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.share.ShareUrlService;

/**
 * 分享单据
 *
 */
public class ShareFormPlugin extends AbstractFormPlugin {
	
	/**
	 * Key of the control that regenerates the link.
	 */
	private static final String REFRESHURL = "refreshurl";

	private static Log logger = LogFactory.getLog(ShareFormPlugin.class);
	
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	/* 复制 */
	private static final String BTN_COPY = "btncancel";
	
	/**
	 * The share action is bound to the btnok control and copy to btncancel (BTN_COPY), so the
	 * dialog's two standard buttons carry these actions.
	 */
	private static final String BTN_SHARE = "btnok";
	
	private static final String TITLE = "title";
	
	private static final String URL = "url";

	private static final String TIPS = "tips";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册按钮事件
		addClickListeners(BTN_COPY, BTN_SHARE, REFRESHURL);
		
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object shareInfo = fsp.getCustomParams();
		if (StringUtils.isBlank(shareInfo)) {
			return;
		}
		// Validity is passed in seconds; validtime is in hours. For example, 2.5 becomes 2.5 ×
		// 3600 = 9000 seconds, and a missing value keeps 86400.
		int validTime = 24 * 60 * 60;
		Object validTimeObj = this.getModel().getValue("validtime");
		if(validTimeObj != null){
			validTime = (int)(Double.parseDouble(validTimeObj.toString()) * 60 * 60);
		}
		// A parse error or a missing key is only logged. The fields stay empty and no URL is
		// cached, so later clicks show the "no link" tip.
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> shareInfoMap = (Map<String, Object>)JSONObject
					.parseObject(shareInfo.toString(), Map.class);
			String formId = shareInfoMap.get("shareFormId").toString();
			String pkId = shareInfoMap.get("sharePkId").toString();
			String billName = shareInfoMap.get("shareBillName").toString();
			RequestContext ctx = RequestContext.get();
			String url = ShareUrlService.createShareUrl(formId,
					pkId,validTime,ctx.getUserId(),
					ctx.getLang().name(),ctx.getAccountId());
			String title = billName + ResManager.loadKDString("的分享链接：", "BizAppHomePlugin_15",
					BOS_PORTAL_PLUGIN);
			this.getModel().setValue(TITLE, title);
			this.getModel().setValue(URL, url);
			String tips = ResManager.loadKDString("链接有效期为24小时，过期后链接将失效", "BizAppHomePlugin_16",
					BOS_PORTAL_PLUGIN);
			this.getModel().setValue(TIPS, tips);
			// The parameters are kept so refreshUrl can regenerate the link without the form's
			// custom parameters.
			this.getPageCache().put("shareInfo", SerializationUtils.toJsonString(shareInfoMap));
			this.getPageCache().put(URL,url);
		}
		catch (Exception e) {
			logger.error("ShareFormPlugin--getShareInfo--error" + e);
		}
	}

	private void refreshUrl() {
		int validTime = 24 * 60 * 60;
		Object validTimeObj = this.getModel().getValue("validtime");
		if(validTimeObj != null){
			validTime = (int)(Double.parseDouble(validTimeObj.toString()) * 60 * 60);
		}
		// Without cached parameters a refresh changes nothing.
		String shareInfo = this.getPageCache().get("shareInfo");
		if(StringUtils.isNotBlank(shareInfo)){
			@SuppressWarnings("unchecked")
			Map<String, Object> shareInfoMap = (Map<String, Object>)SerializationUtils
					.fromJsonString(shareInfo, Map.class);
			String formId = shareInfoMap.get("shareFormId").toString();
			String pkId = shareInfoMap.get("sharePkId").toString();
			String billName = shareInfoMap.get("shareBillName").toString();
			RequestContext ctx = RequestContext.get();
			String url = ShareUrlService.createShareUrl(formId,
					pkId,validTime,ctx.getUserId(),
					ctx.getLang().name(),ctx.getAccountId());
			String title = billName + ResManager.loadKDString("的分享链接：", "BizAppHomePlugin_15",
					BOS_PORTAL_PLUGIN);
			this.getModel().setValue(TITLE, title);
			this.getModel().setValue(URL, url);
			// Updating the cache makes later copy and share clicks use the new link.
			this.getPageCache().put(URL, url);
			String tips = ResManager.loadKDString("链接有效期为24小时，过期后链接将失效", "BizAppHomePlugin_16",
					BOS_PORTAL_PLUGIN);
			this.getModel().setValue(TIPS, tips);
		}
	}


	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		// 从页面获取当前代理
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// Checked before the key is inspected, so refresh is also blocked when no URL was ever
		// created.
		String url = this.getPageCache().get(URL);
		if(StringUtils.isBlank(url)){
			this.getView().showTipNotification(
					ResManager.loadKDString("链接不存在", "ShareFormPlugin_0",
							BOS_PORTAL_PLUGIN));
			return;
		}
		// The URL is sent to the client as "content", with the page id to target.
		Map<String, String> data = new HashMap<>(16);
		data.put("content", url);
		Map<String, Object> params = new HashMap<>(16);
		params.put("pageId", this.getView().getPageId());
		params.put("data", data);
		String actionName;
		if(BTN_COPY.equals(key)){
			// 调用复制的实现
			actionName = "copyLocal";
		}else if(BTN_SHARE.equals(key)){
			// 分享到云之家
			actionName = "shareFormToYZJ";
		}else{
			// Refresh runs on the server and sends no client action.
			if(REFRESHURL.equals(key)){
				refreshUrl();
				return;
			}
			this.getView().showTipNotification(ResManager.loadKDString("无效的操作","ShareFormPlugin_1",BOS_PORTAL_PLUGIN));
			return;
		}
		// The chosen action and its parameters are queued for the client to execute.
		proxy.addAction(actionName, params);
	}
	
	

	
	
}
