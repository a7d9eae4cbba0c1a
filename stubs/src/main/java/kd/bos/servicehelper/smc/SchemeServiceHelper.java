// Stand-in portal scheme service of the old portal: schemes are the store's smc_scheme rows (scene "0" main page, "1" app
// home; type 0 administrators, 1 all users, 2 roles, 3 users, 4 orgs; objectids: the role, user or org ids, comma separated).
package kd.bos.servicehelper.smc;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class SchemeServiceHelper {
	public static DynamicObject[] getSchemeByAssignFilters(String scene, String rangeType, List<String> objectIds) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject s : Store.find("smc_scheme", new QFilter("scene", "=", scene), new QFilter("type", "=", rangeType))) {
			String ids = s.getString("objectids");
			for (String id : ids == null ? new String[0] : ids.split(",")) {
				if (objectIds.contains(id.trim())) {
					out.add(s);
					break;
				}
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObjectCollection getSchemeByTypeAndScene(String schemeType, String scene) {
		DynamicObjectCollection out = new DynamicObjectCollection();
		out.addAll(Store.find("smc_scheme", new QFilter("scene", "=", scene), new QFilter("type", "=", schemeType)));
		return out;
	}
}
