// Stand-in business roles of users: the store's perm_userbizrole rows (user, bizrole, selected).
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserBizRoleCache {
	private static List<DynamicObject> rows(long userId) {
		return Store.find("perm_userbizrole", new QFilter("user", "=", userId));
	}

	private static Object roleId(DynamicObject row) {
		Object r = row.get("bizrole");
		return r instanceof DynamicObject ? ((DynamicObject) r).getPkValue() : r;
	}

	public static List<Long> getUserBizRoles(long userId) {
		List<Long> out = new ArrayList<>();
		rows(userId).forEach(r -> out.add(((Number) roleId(r)).longValue()));
		return out;
	}

	/** The role the user works in, "" when none is selected. */
	public static String getSelBizRole(long userId) {
		for (DynamicObject r : rows(userId)) {
			if (r.getBoolean("selected")) {
				return String.valueOf(roleId(r));
			}
		}
		return "";
	}

	public static void setSelBizRole(long userId, String bizRoleId) {
		for (DynamicObject r : rows(userId)) {
			r.set("selected", bizRoleId != null && bizRoleId.equals(String.valueOf(roleId(r))));
			Store.save(r);
		}
	}
}
