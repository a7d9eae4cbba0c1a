// Stand-in service factory: the platform services the project looks up by interface.
package kd.bos.service;

import kd.bos.license.api.ILicenseService;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ServiceFactory {
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == SystemParamService.class) {
			return (T) (SystemParamService) SystemParamServiceHelper::loadPublicParameterFromCache;
		}
		if (type == kd.bos.service.upgrade.DeployService.class) {
			// each script (name + version) runs once; a run is kept as a bos_deploysql row
			return (T) (kd.bos.service.upgrade.DeployService) (params, sqls) -> {
				java.util.Map<String, Object> r = new java.util.HashMap<>();
				kd.bos.orm.query.QFilter[] done = { new kd.bos.orm.query.QFilter("ksqlname", "=", params.get("ksqlname")),
						new kd.bos.orm.query.QFilter("version", "=", params.get("version")) };
				r.put("success", true);
				if (!host.Store.find("bos_deploysql", done).isEmpty()) {
					r.put("checkinfo", params.get("ksqlname") + " 已被执行过");
					return r;
				}
				try {
					for (String sql : sqls) {
						String s = sql.trim();
						kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, s.endsWith(";") ? s.substring(0, s.length() - 1) : s);
					}
				} catch (RuntimeException e) {
					r.put("success", false);
					r.put("errorinfo", e.getMessage());
					return r;
				}
				host.Store.put("bos_deploysql", "ksqlname", params.get("ksqlname"), "version", params.get("version"));
				return r;
			};
		}
		if (type == kd.bos.product.ProductSettingService.class) {
			// the product's blacklist: bos_product_blacklist rows (bizapp, menu; no menu: the whole app)
			return (T) new kd.bos.product.ProductSettingService() {
				public java.util.List<String> getAppMenuBlackList(String appId) {
					java.util.List<String> out = new java.util.ArrayList<>();
					host.Store.find("bos_product_blacklist", new kd.bos.orm.query.QFilter("bizapp", "=", appId)).forEach(r -> {
						if (r.getString("menu") != null) {
							out.add(r.getString("menu"));
						}
					});
					return out;
				}

				public java.util.Map<String, java.util.List<String>> getBlackMenuAndApp(java.util.Map<String, String> appMaps) {
					java.util.List<String> apps = new java.util.ArrayList<>();
					java.util.List<String> menus = new java.util.ArrayList<>();
					for (kd.bos.dataentity.entity.DynamicObject r : host.Store.find("bos_product_blacklist")) {
						if (r.getString("menu") == null) {
							apps.add(r.getString("bizapp"));
						} else {
							menus.add(r.getString("menu"));
						}
					}
					java.util.Map<String, java.util.List<String>> out = new java.util.HashMap<>();
					out.put("blackAppIds", apps);
					out.put("blackMenus", menus);
					return out;
				}
			};
		}
		if (type == ILicenseService.class) {
			// licence stand-in: no licensed edition
			return (T) (ILicenseService) () -> 0;
		}
		if (type == kd.bos.inte.api.IInteService.class) {
			// the user's row of inte_usertimezone gets the mobile time zone (its id; null clears it)
			return (T) (kd.bos.inte.api.IInteService) (userId, timeZone) -> {
				java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.find("inte_usertimezone", new kd.bos.orm.query.QFilter("user", "=", userId));
				kd.bos.dataentity.entity.DynamicObject row = rows.isEmpty() ? host.Store.create("inte_usertimezone") : rows.get(0);
				row.set("user", userId);
				row.set("mobiletimezone", timeZone == null ? null : timeZone.getPkValue());
				host.Store.save(row);
			};
		}
		throw new UnsupportedOperationException("no service " + type.getName());
	}
}
