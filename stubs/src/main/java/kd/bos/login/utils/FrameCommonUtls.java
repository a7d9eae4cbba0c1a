// Stand-in frame helpers: the main page service of a tenant (logo from store entity bos_tenantlogo: tenantid, logourl).
package kd.bos.login.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.IMainPageFacadeService;
import kd.bos.orm.query.QFilter;

public class FrameCommonUtls {
	public static IMainPageFacadeService getFacadeService(String tenantId) {
		return () -> {
			List<DynamicObject> rows = host.Store.find("bos_tenantlogo", new QFilter("tenantid", "=", tenantId));
			return rows.isEmpty() ? null : rows.get(0).getString("logourl");
		};
	}
}
