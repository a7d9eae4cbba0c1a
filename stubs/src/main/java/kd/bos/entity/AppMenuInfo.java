// Stand-in app menu info: one bos_devportal_appmenu row (a menu of an app).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
	private final DynamicObject row;

	public AppMenuInfo(DynamicObject row) {
		this.row = row;
	}

	public String getId() {
		return row.getString("id");
	}

	public LocaleString getName() {
		return row.getLocaleString("name");
	}

	public String getParentId() {
		return row.getString("parentid");
	}

	/** The form the menu opens (a bos_formmeta id or number). */
	public String getFormId() {
		return row.getString("formid");
	}

	public String getParamType() {
		return row.getString("paramtype");
	}

	public String getParams() {
		return row.getString("params");
	}

	public String getOpenType() {
		return row.getString("opentype");
	}

	public String getPermission() {
		return row.getString("permission");
	}

	/** The id of the app the menu belongs to. */
	public String getAppId() {
		return row.getString("bizappid");
	}

	public Integer getSeq() {
		return row.getInt("seq");
	}

	public String getShortcutIcon() {
		return row.getString("shortcuticon");
	}

	/** The menu's navigation icon (navivector). */
	public String getNaviVector() {
		return row.getString("navivector");
	}
}
