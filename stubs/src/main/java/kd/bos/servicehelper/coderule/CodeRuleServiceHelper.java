// Stand-in code rule service: no code rules are set up, so no number is given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
		return null;
	}
}
