// Stand-in portal parameters: new-portal switch per user (bos_user_params_config.usenewportal, cached), else the public parameter "newportal".
package kd.bos.base.parameter;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterService {
	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("portalparameter");
	}

	/** The tenant's switch: public parameter "newportal". */
	public static boolean enableNewPortal() {
		return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getPublicParameter("newportal")));
	}

	/** The signed-in user's choice (read once, then cached), else the tenant's switch. */
	public static boolean isSupportNewPortal() {
		RequestContext rc = RequestContext.get();
		String key = rc.getAccountId() + "newportal";
		String cached = cache().get(key, rc.getUserId());
		if (cached == null) {
			List<DynamicObject> rows = host.Store.find("bos_user_params_config", new QFilter("userid", "=", rc.getCurrUserId()));
			Object v = rows.isEmpty() ? null : rows.get(0).get("usenewportal");
			cached = String.valueOf(v == null ? enableNewPortal() : Boolean.parseBoolean(v.toString()));
			cache().put(key, rc.getUserId(), cached);
		}
		return Boolean.parseBoolean(cached);
	}

	public static void removeNewPortalSetting(String accountId, String type, String userId) {
		cache().remove(accountId + type, userId);
	}
}
