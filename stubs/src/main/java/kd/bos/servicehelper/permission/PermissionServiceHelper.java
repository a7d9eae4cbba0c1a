// Stand-in permission service: administrators are the users of the store's perm_admin rows.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static boolean isAdminUser(long userId) {
		return QueryServiceHelper.exists("perm_admin", new QFilter[] { new QFilter("user.id", "=", userId) });
	}
}
