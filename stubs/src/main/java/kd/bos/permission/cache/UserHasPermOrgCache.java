// Stand-in login orgs: a pending login-org change (perm_changeloginorg: user, org) and the user's permitted orgs.
package kd.bos.permission.cache;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UserHasPermOrgCache {
	/** The org a pending change moves the user to (the change is then done), else null. */
	public static Long processChangeLoginOrg(String userId, String orgId) {
		List<DynamicObject> rows = Store.find("perm_changeloginorg", new QFilter("user", "=", Long.valueOf(userId)));
		if (rows.isEmpty()) {
			return null;
		}
		Store.delete("perm_changeloginorg", rows.get(0).getPkValue());
		Object org = rows.get(0).get("org");
		return ((Number) (org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org)).longValue();
	}

	/** The first permitted org when the current login org is not permitted, else null (no reset). */
	public static Long resetHasPermLoginOrg(long userId, long curOrgId) {
		List<Long> orgs = UserServiceHelper.getUserChangeAbleOrg(userId, true).getHasPermOrgs();
		return orgs.isEmpty() || orgs.contains(curOrgId) ? null : orgs.get(0);
	}
}
