/*
 * Edits an app's multilingual name and description. The parent passes a JSON object in the custom
 * parameter "appinfo". On data creation, its "appname" and "description" strings, each a JSON map
 * from locale to text, are parsed into LocaleString values for the "appname" and "appdescription"
 * fields. Clicking "btnok" reads both fields back and adds "appid" as "bizappid", plus
 * "issetdefault" and "apps" from the same parameter. It then returns that map to the parent and
 * closes.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppInfoEditPlugin extends AbstractFormPlugin {

	public static final String APPNAME = "appname";

	public void registerListener(EventObject e) {
		// Only "btnok" is registered, matching the single case handled in click.
		addClickListeners("btnok");
	}

	public void afterCreateNewData(EventObject e) {
		JSONObject appInfoObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("appinfo");
		String nameStr = appInfoObject.getString(APPNAME);
		String descriptionStr = appInfoObject.getString("description");

		try {
			// The name must parse as a JSON object of locale keys to text, and an IOException from
			// parsing becomes the KDBizException below.
			HashMap<String, String> appNameMap = (HashMap<String, String>) JSONUtils.cast(nameStr, HashMap.class);
			LocaleString appNameLocale = LocaleString.fromMap(appNameMap);

			HashMap<String, String> descriptionMap = new HashMap<String, String>();
			// A blank description keeps the empty map, giving an empty LocaleString instead of a
			// parse attempt.
			if (StringUtils.isNotBlank(descriptionStr)) {
				descriptionMap = (HashMap<String, String>) JSONUtils.cast(descriptionStr, HashMap.class);
			}
			LocaleString descriptionLocale = LocaleString.fromMap(descriptionMap);

			this.getView().getModel().setValue(APPNAME, appNameLocale);
			this.getView().getModel().setValue("appdescription", descriptionLocale);
		} catch (IOException exception) {
			// The parse failure surfaces as a business exception carrying a localized message.
			throw new KDBizException(ResManager.loadKDString("多语言名称或描述转换出错！", "BizAppInfoEditPlugin_0",
					"bos-portal-plugin", new Object[0]));
		}
	}

	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String btnkey = source.getKey();
		switch (btnkey) {
		case "btnok":
			editAppInfo();
			break;
		}
	}

	private void editAppInfo() {
		JSONObject appInfoObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("appinfo");
		String bizAppid = (String) appInfoObject.getString("appid");
		// The cast unboxes, so "issetdefault" must be present in the parameter and hold a Boolean.
		boolean isSetDefault = (Boolean) appInfoObject.get("issetdefault");
		String apps = appInfoObject.getString("apps");
		OrmLocaleValue appName = (OrmLocaleValue) this.getModel().getValue(APPNAME);
		OrmLocaleValue description = (OrmLocaleValue) this.getModel().getValue("appdescription");
		Map<String, Object> appInfo = new HashMap<String, Object>();
		appInfo.put(APPNAME, appName);
		appInfo.put("description", description);
		// The id read from "appid" goes back to the parent under the key "bizappid".
		appInfo.put("bizappid", bizAppid);
		appInfo.put("issetdefault", isSetDefault);
		appInfo.put("apps", apps);
		this.getView().returnDataToParent(appInfo);
		this.getView().close();
	}

}
