// Stand-in tenant properties: the value stored for a tenant and key in store entity bos_tenantproperty, else null.
package kd.bos.session;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		List<DynamicObject> rows = Store.find("bos_tenantproperty", new QFilter("tenantid", "=", tenantId), new QFilter("key", "=", key));
		return rows.isEmpty() ? null : rows.get(0).getString("value");
	}
}
