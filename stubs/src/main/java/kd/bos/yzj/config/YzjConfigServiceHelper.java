// Stand-in enterprise chat configuration service: enabled when the store holds a yzj_config row with enable true (url, appid, secret).
package kd.bos.yzj.config;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {
	/** The enabled yzj_config row (url, appid, secret), else a disabled configuration. */
	public static YzjConfig getConfig() {
		java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.find("yzj_config", new QFilter("enable", "=", true));
		return rows.isEmpty() ? new YzjConfig(false) : new YzjConfig(true, rows.get(0).getString("url"), rows.get(0).getString("appid"), rows.get(0).getString("secret"));
	}

	public static YzjConfig getParameterConfig() {
		return new YzjConfig(QueryServiceHelper.exists("yzj_config", new QFilter[] { new QFilter("enable", "=", true) }));
	}
}
