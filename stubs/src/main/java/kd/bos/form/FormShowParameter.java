// Stand-in show parameter: which form to open, how, with which custom parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class FormShowParameter {
	private String formId;
	private String pageId;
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
}
