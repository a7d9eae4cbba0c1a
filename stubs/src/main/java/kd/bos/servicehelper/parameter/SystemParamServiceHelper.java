// Stand-in system parameters: public parameters (bos_publicparam: key, value) and app parameters (bos_appparam: appid, org, key, value).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
	public static Object getPublicParameter(String key) {
		List<DynamicObject> rows = Store.find("bos_publicparam", new QFilter("key", "=", key));
		return rows.isEmpty() ? null : rows.get(0).get("value");
	}

	public static Object loadPublicParameterFromCache(String key) {
		return getPublicParameter(key);
	}

	/** The parameters of an app (rows of that app with no org or the given org). */
	public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (DynamicObject row : Store.find("bos_appparam", new QFilter("appid", "=", appParam.getAppId()))) {
			Object org = row.get("org");
			if (org == null || appParam.getOrgId() == null || String.valueOf(org).equals(String.valueOf(appParam.getOrgId()))) {
				params.put(row.getString("key"), row.get("value"));
			}
		}
		return params;
	}

	/** Saves parameters of an app (appId may be null) for an org: each key's row of that app and org is replaced. */
	public static void saveAppParameter(String viewType, long orgId, long actBookId, String appId, Map<String, Object> parameters) {
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			for (DynamicObject row : Store.find("bos_appparam", new QFilter("key", "=", e.getKey()), new QFilter("org", "=", orgId))) {
				if (java.util.Objects.equals(appId, row.getString("appid"))) {
					Store.delete("bos_appparam", row.getPkValue());
				}
			}
			Store.put("bos_appparam", "appid", appId, "viewtype", viewType, "org", orgId, "key", e.getKey(), "value", e.getValue());
		}
	}

	public static Object loadAppParameterFromCache(AppParam appParam, String key) {
		return loadAppParameterFromCache(appParam).get(key);
	}
}
