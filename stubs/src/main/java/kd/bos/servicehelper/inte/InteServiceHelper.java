// Stand-in internationalisation service: a user's date format from store entity inte_userformat (user, dateformat), else the platform default.
package kd.bos.servicehelper.inte;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class InteServiceHelper {
	/** The enabled languages (inte_language: number, name, enable). */
	public static List<kd.bos.inte.api.EnabledLang> getEnabledLang() {
		List<kd.bos.inte.api.EnabledLang> out = new java.util.ArrayList<>();
		Store.find("inte_language", new QFilter("enable", "=", Boolean.TRUE)).forEach(r -> out.add(new kd.bos.inte.api.EnabledLang(r.getString("number"), r.getString("name"), r.containsProperty("isdefault") && r.getBoolean("isdefault"))));
		return out;
	}

	public static String getDateFormat(Long userId) {
		List<DynamicObject> rows = Store.find("inte_userformat", new QFilter("user", "=", userId));
		return rows.isEmpty() ? "yyyy-MM-dd" : rows.get(0).getString("dateformat");
	}
}
