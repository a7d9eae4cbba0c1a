// Stand-in org service: the org manage mode is the base parameter "orgmanagemode" (1 = single org), 0 when unset.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
	public static int getOrgmanageMode() {
		Object v = kd.bos.common.BaseAppParameterServiceHelper.getParameterFromCache().get("orgmanagemode");
		return v == null ? 0 : Integer.parseInt(v.toString());
	}
}
