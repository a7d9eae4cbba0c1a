// Stand-in tenant properties (login package): the same values as kd.bos.session.SystemPropertyUtils.
package kd.bos.login.utils;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
	}
}
