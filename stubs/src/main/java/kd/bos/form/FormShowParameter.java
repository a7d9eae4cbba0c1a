// Stand-in show parameter: which form to open, how, with which custom parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class FormShowParameter {
	private String formId;
	private String pageId = java.util.UUID.randomUUID().toString().replace("-", ""); // a page id from the start, as on the platform
	private String parentPageId;
	private String parentFormId;
	private String rootPageId;
	private String appId;
	private String caption;
	private OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private final Map<String, Object> customParams = new LinkedHashMap<String, Object>() {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return SerializationUtils.toJsonString(this);
		}
	};

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	private String serviceAppId;

	/** The app whose services the form runs with. */
	public String getServiceAppId() {
		return serviceAppId;
	}

	public void setServiceAppId(String serviceAppId) {
		this.serviceAppId = serviceAppId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		this.openStyle = openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.clear();
		if (params != null) {
			customParams.putAll(params);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	private String sessionId;
	private boolean showTitle = true;
	private boolean hasRight;

	/** A show parameter from a map: the form of "formId", a bill's show parameter when "pkId" is given; the map as custom parameters. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
		FormShowParameter p = new FormShowParameter();
		if (map != null && map.get("pkId") != null) {
			kd.bos.bill.BillShowParameter b = new kd.bos.bill.BillShowParameter();
			b.setPkId(map.get("pkId"));
			p = b;
		}
		p.setFormId(map == null ? null : (String) map.get("formId"));
		p.setCustomParams(map);
		return p;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	private boolean sendToClient;

	public boolean isSendToClient() {
		return sendToClient;
	}

	public void setSendToClient(boolean sendToClient) {
		this.sendToClient = sendToClient;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	private boolean showClose = true;

	public boolean isShowClose() {
		return showClose;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	/** Parameter changes between beginInit and endInit (nothing to hold back in the stand-in). */
	public void beginInit() {
	}

	public void endInit() {
	}

	/** The configuration of the form shown. */
	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(getFormId());
	}
}
