// Stand-in default sign-in parameters: store entity bos_defaultparameter (key, paramtype, value).
package kd.bos.login.user;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DefaultParameterService {
	public static String getDefaultValueByKey(String key, String type) {
		List<DynamicObject> rows = Store.find("bos_defaultparameter", new QFilter("key", "=", key).and(new QFilter("paramtype", "=", type)));
		return rows.isEmpty() ? null : rows.get(0).getString("value");
	}
}
