// Stand-in platform version: versions kept in store entity bos_dbversion (appid, version); "bos" is the platform's.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DBVersion {
	public static String getVer() {
		return getAppVer("bos");
	}

	public static String getAppVer(String appNum) {
		List<DynamicObject> rows = host.Store.find("bos_dbversion", new QFilter("appid", "=", appNum));
		return rows.isEmpty() ? null : rows.get(0).getString("version");
	}
}
