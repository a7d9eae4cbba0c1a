// Stand-in data permission filters: no special data permission is configured, so there is no extra filter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class PermissionFilterUtil {
	public static QFilter getSpecialDataPermissionFilter(String appId, String entity, String permItem, kd.bos.service.TimeService time,
			kd.bos.servicehelper.user.UserService users) {
		return null;
	}
}
