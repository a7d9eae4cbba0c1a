// Stand-in record of forms whose saves cards watch: a watched form's last save time (epoch ms) is read from cache "formsavetime" (type time); tenant properties from bos_tenantproperty.
package kd.bos.servicehelper.operation;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public class RecordSaveFormServiceHelper {
	/** Starts watching a form's saves (its update time is empty until a save is recorded). */
	public static void recordForm(String entityId) {
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formsavetime").put("watched", entityId, "1");
	}

	public static String getFormUpdateTimeCache(String entityId) {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formsavetime").get("time", entityId);
	}

	public static String getProptyByTenant(String key) {
		return SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
	}
}
