// Stand-in management centre API: checks the upgrade centre token; gray app groups from the store (mc_grayappgroup); gray strategies kept (mc_graystrategy).
package kd.bos.dc.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class MCApiUtil {
	/**
	 * Serves two APIs from the local store and throws on others, where the real utility calls the
	 * management centre remotely.
	 */
	public static Object getMCAPIInfo(String api, boolean post, Map<String, String> headers, Map<String, Object> body) {
		if (headers == null || !host.BaseRoutes.issued(headers.get("access_token"))) {
			throw new KDException("access token invalid");
		}
		if ("/kapi/app/mc/getGrayAppGroup".equals(api)) {
			Map<String, Map<String, String>> groups = new LinkedHashMap<>();
			for (DynamicObject g : Store.find("mc_grayappgroup", new QFilter("clusternumber", "=", body.get("clusterNumber")))) {
				groups.computeIfAbsent(g.getString("prodnum"), k -> new LinkedHashMap<>()).put(g.getString("appid"), g.getString("version"));
			}
			return groups;
		}
		if ("/kapi/app/mc/upgradeGrayStrategy".equals(api)) {
			Store.put("mc_graystrategy", "accountid", body.get("accountId"), "datacenterid", body.get("datacenterId"), "data",
					JSON.toJSONString(body.get("data")));
			return Boolean.TRUE;
		}
		throw new KDException("unknown management centre api " + api);
	}
}
