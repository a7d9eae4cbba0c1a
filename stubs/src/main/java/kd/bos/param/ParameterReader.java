// Stand-in parameter reader: an app's parameters for an org (store bos_appparam: appid, org, key, value) as one data entity.
package kd.bos.param;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ParameterReader {
	/** The parameters of app appId for the org, one property per key; null when none is saved. */
	public static DynamicObject getSystemParameter(String appNumber, String appId, long orgId, long actBookId) {
		List<DynamicObject> rows = Store.find("bos_appparam", new QFilter("appid", "=", appId), new QFilter("org", "=", orgId));
		if (rows.isEmpty()) {
			return null;
		}
		DynamicObject params = new DynamicObject(Store.type("bos_appparam"));
		rows.forEach(r -> params.set(r.getString("key"), r.get("value")));
		return params;
	}
}
