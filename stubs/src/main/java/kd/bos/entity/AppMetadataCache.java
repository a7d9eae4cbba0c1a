// Stand-in app metadata cache: apps (bos_devportal_bizapp) and their menus (bos_devportal_appmenu) read from the store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
	static String idOf(Object ref) {
		if (ref instanceof DynamicObject) {
			ref = ((DynamicObject) ref).getPkValue();
		}
		return ref == null ? null : ref.toString();
	}

	/** The app row with this number, or with this id. */
	static DynamicObject appRow(String numberOrId) {
		if (numberOrId == null) {
			return null;
		}
		List<DynamicObject> rows = Store.find("bos_devportal_bizapp", new QFilter("number", "=", numberOrId));
		if (rows.isEmpty()) {
			rows = Store.find("bos_devportal_bizapp", new QFilter("id", "=", numberOrId));
		}
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Host side: an app as the cache gives it (home page number from bos_formmeta). */
	public static AppInfo toAppInfo(DynamicObject row) {
		DynamicObject home = row.getString("mainformid") == null ? null : Store.get("bos_formmeta", row.getString("mainformid"));
		return new AppInfo(row, home == null ? null : home.getString("number"));
	}

	public static AppInfo getAppInfo(String appNumber) {
		DynamicObject row = appRow(appNumber);
		return row == null ? null : toAppInfo(row);
	}

	public static String getAppNumberById(String appId) {
		DynamicObject row = appRow(appId);
		return row == null ? null : row.getString("number");
	}

	/** The app's menus in seq order; the app given by number or id. */
	public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
		List<AppMenuInfo> menus = new ArrayList<>();
		DynamicObject app = appRow(appId);
		if (app != null) {
			for (DynamicObject m : Store.find("bos_devportal_appmenu", new QFilter[] { new QFilter("bizappid", "=", app.getString("id")) }, "seq")) {
				menus.add(new AppMenuInfo(m));
			}
		}
		return menus;
	}

	public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
		for (AppMenuInfo m : getAppMenusInfoByAppId(appId)) {
			if (m.getId().equals(menuId)) {
				return m;
			}
		}
		return null;
	}
}
