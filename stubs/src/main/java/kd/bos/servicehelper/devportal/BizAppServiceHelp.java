// Stand-in app service: apps and clouds of the store (bos_devportal_bizapp, bos_devportal_bizcloud) as the portal reads them.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
	private static JSONObject locale(DynamicObject row, String field) {
		return row.get(field) == null ? null : new JSONObject(new java.util.LinkedHashMap<String, Object>(row.getLocaleString(field)));
	}

	private static String cloudId(DynamicObject app) {
		Object c = app.get("bizcloud");
		return c instanceof DynamicObject ? ((DynamicObject) c).getString("id") : c == null ? null : c.toString();
	}

	/** Every app as rows of id, number, name (text), bizcloud (the cloud id), visible, deploystatus. */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizApps() {
		return appRows(Store.find("bos_devportal_bizapp"));
	}

	public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
		java.util.List<DynamicObject> apps = new ArrayList<>();
		for (DynamicObject app : Store.find("bos_devportal_bizapp")) {
			if (cloudId.equals(cloudId(app))) {
				apps.add(app);
			}
		}
		return appRows(apps);
	}

	private static kd.bos.dataentity.entity.DynamicObjectCollection appRows(java.util.List<DynamicObject> apps) {
		kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
		for (DynamicObject app : apps) {
			DynamicObject r = rows.addNew();
			r.set("id", app.getString("id"));
			r.set("number", app.getString("number"));
			r.set("name", host.Host.text(app.get("name")));
			r.set("bizcloud", cloudId(app));
			r.set("visible", app.get("visible"));
			r.set("deploystatus", app.get("deploystatus"));
		}
		return rows;
	}

	/** An app as the portal's app lists carry it. */
	static JSONObject appJson(DynamicObject app) {
		JSONObject o = new JSONObject(true);
		o.put("id", app.getString("id"));
		o.put("number", app.getString("number"));
		o.put("name", locale(app, "name"));
		o.put("cloudid", cloudId(app));
		o.put("seq", app.getInt("seq"));
		o.put("image", app.getString("image"));
		o.put("alluserapp", String.valueOf(app.getBoolean("alluserapp")));
		o.put("usertype", app.getString("usertype"));
		o.put("description", locale(app, "description"));
		o.put("industry", locale(app, "industry"));
		o.put("homenum", AppMetadataCache.toAppInfo(app).getHomeNum());
		o.put("opentype", app.getString("opentype"));
		o.put("mainformtype", app.getString("mainformtype"));
		o.put("homeURL", app.getString("homeurl"));
		o.put("isv", app.getString("isv"));
		return o;
	}

	/** Every cloud in seq order as [cloud, app, app, ...]; apps in gray launch (gated_launch_user_app.appids) only reach their users, so they are left out, and so are clouds without apps. */
	public static JSONArray getAllAppInfo() {
		List<String> gray = new ArrayList<>();
		for (DynamicObject g : Store.find("gated_launch_user_app")) {
			for (String id : String.valueOf(g.getString("appids")).split(",")) {
				gray.add(id.trim());
			}
		}
		JSONArray all = new JSONArray();
		for (DynamicObject cloud : Store.find("bos_devportal_bizcloud", new QFilter[0], "seq")) {
			JSONArray group = new JSONArray();
			JSONObject c = new JSONObject(true);
			c.put("id", cloud.getString("id"));
			c.put("number", cloud.getString("number"));
			c.put("name", locale(cloud, "name"));
			c.put("seq", cloud.getInt("seq"));
			c.put("pgimage", cloud.getString("image"));
			c.put("bgimage", cloud.getString("backimage"));
			c.put("industry", locale(cloud, "industry"));
			c.put("iscloud", true);
			group.add(c);
			for (DynamicObject app : Store.find("bos_devportal_bizapp", new QFilter[] { new QFilter("bizcloud", "=", cloud.getString("id")) }, "seq")) {
				if (!gray.contains(app.getString("id"))) {
					group.add(appJson(app));
				}
			}
			if (group.size() > 1) {
				all.add(group);
			}
		}
		return all;
	}

	/** The apps of a gray app group (gated_launch_user_app rows of that version), as a JSON array text. */
	public static String getAppGroupAllAppInfo(String appGroup) {
		JSONArray apps = new JSONArray();
		List<String> ids = new ArrayList<>();
		for (DynamicObject gray : Store.find("gated_launch_user_app", new QFilter("version", "=", appGroup))) {
			for (String id : String.valueOf(gray.getString("appids")).split(",")) {
				DynamicObject app = Store.get("bos_devportal_bizapp", id.trim());
				if (app != null && !ids.contains(id.trim())) {
					ids.add(id.trim());
					apps.add(appJson(app));
				}
			}
		}
		return apps.toJSONString();
	}

	public static AppMetadata getAppMetaByID(String appId) {
		DynamicObject row = appId == null ? null : Store.get("bos_devportal_bizapp", appId);
		if (row == null) {
			throw new KDException("app " + appId + " not found");
		}
		return new AppMetadata(row);
	}

	/** The ids of an app's forms (bos_formmeta rows with that bizappid). */
	public static List<String> getFormsIdByAppId(String appId) {
		List<String> ids = new ArrayList<>();
		for (DynamicObject m : Store.find("bos_formmeta", new QFilter("bizappid", "=", appId))) {
			ids.add(m.getString("id"));
		}
		return ids;
	}

	/** The id of the app a form belongs to (bos_formmeta.bizappid of the form's number). */
	public static String getAppIdByFormNum(String formNumber) {
		List<DynamicObject> meta = Store.find("bos_formmeta", new QFilter("number", "=", formNumber));
		return meta.isEmpty() ? null : meta.get(0).getString("bizappid");
	}

	/** Apps and menus whose name holds the text: "menus" rows of id, name, appId (the app's number), appName. */
	public static java.util.Map<String, Object> searchAppAndMenu(String content) {
		List<java.util.Map<String, Object>> menus = new ArrayList<>();
		for (DynamicObject m : Store.find("bos_devportal_appmenu")) {
			String name = host.Host.text(m.get("name"));
			kd.bos.entity.AppInfo app = AppMetadataCache.getAppInfo(m.getString("bizappid"));
			if (content != null && name != null && name.contains(content) && app != null) {
				java.util.Map<String, Object> row = new java.util.HashMap<>();
				row.put("id", m.getString("id"));
				row.put("name", name);
				row.put("appId", app.getNumber());
				row.put("appName", app.getName().getLocaleValue());
				menus.add(row);
			}
		}
		java.util.Map<String, Object> out = new java.util.HashMap<>();
		out.put("menus", menus);
		return out;
	}
}
