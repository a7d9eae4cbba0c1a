// Stand-in user settings: one value per user and key (store entity bos_usersetting: user, key, value).
package kd.bos.servicehelper.user;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
	private static List<DynamicObject> rows(long userId, String key) {
		return Store.find("bos_usersetting", new QFilter("user", "=", userId), new QFilter("key", "=", key));
	}

	public static String getSetting(long userId, String key) {
		List<DynamicObject> rows = rows(userId, key);
		return rows.isEmpty() ? null : rows.get(0).getString("value");
	}

	public static void setSetting(long userId, String key, String value) {
		clearSetting(userId, key);
		Store.put("bos_usersetting", "user", userId, "key", key, "value", value);
	}

	public static void clearSetting(long userId, String key) {
		rows(userId, key).forEach(r -> Store.delete("bos_usersetting", r.getPkValue()));
	}
}
