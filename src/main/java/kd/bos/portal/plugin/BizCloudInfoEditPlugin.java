/*
 * Edits a business cloud's multilingual name. The parent supplies a JSON object in the custom
 * parameter "cloudinfo". On data creation, its "cloudname" string, a JSON map from locale to text,
 * is parsed into a LocaleString for the "cloudname" field. Clicking "btnok" returns the field's
 * value and the parameter's "cloudid" to the parent as "bizcloudname" and "bizcloudid", then
 * closes the dialog.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizCloudInfoEditPlugin extends AbstractFormPlugin {

	public static final String CLOUDNAME = "cloudname";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		JSONObject cloudInfoObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("cloudinfo");
		String nameStr = cloudInfoObject.getString(CLOUDNAME);

		try {
			// Unlike the app description, the name is parsed with no blank check, and an
			// IOException here becomes the KDBizException below.
			HashMap<String, String> cloudNameMap = (HashMap<String, String>) JSONUtils.cast(nameStr, HashMap.class);
			LocaleString cloudNameLocale = LocaleString.fromMap(cloudNameMap);

			this.getView().getModel().setValue(CLOUDNAME, cloudNameLocale);
		} catch (IOException exception) {
			throw new KDBizException(ResManager.loadKDString("多语言名称或描述转换出错！", "BizCloudInfoEditPlugin_0",
					"bos-portal-plugin", new Object[0]));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String btnkey = source.getKey();
		// Any other button key falls through without action.
		switch (btnkey) {
		case "btnok":
			editCloudInfo();
			break;
		}
	}

	private void editCloudInfo() {
		JSONObject cloudInfoObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("cloudinfo");
		String bizCloudId = (String) cloudInfoObject.getString("cloudid");
		// The name goes back as the model's OrmLocaleValue, so the parent receives the localized
		// value rather than a single string.
		OrmLocaleValue bizCloudName = (OrmLocaleValue) this.getModel().getValue(CLOUDNAME);
		Map<String, Object> cloudInfo = new HashMap<String, Object>();
		cloudInfo.put("bizcloudname", bizCloudName);
		cloudInfo.put("bizcloudid", bizCloudId);
		this.getView().returnDataToParent(cloudInfo);
		this.getView().close();
	}
}
