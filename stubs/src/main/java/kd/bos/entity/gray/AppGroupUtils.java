// Stand-in gray app groups: the versions of the enabled gated_launch_user_app rows that list the user.
package kd.bos.entity.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppGroupUtils {
	public static List<String> getAppGroups(Long userId) {
		List<String> groups = new ArrayList<>();
		for (DynamicObject row : host.Store.find("gated_launch_user_app", new QFilter("enable", "=", "1"))) {
			for (DynamicObject u : row.getDynamicObjectCollection("user")) {
				Object id = u.getPkValue();
				if (u.containsProperty("fbasedataid")) {
					id = u.get("fbasedataid") instanceof DynamicObject ? ((DynamicObject) u.get("fbasedataid")).getPkValue() : u.get("fbasedataid");
				}
				if (String.valueOf(userId).equals(String.valueOf(id)) && !groups.contains(row.getString("version"))) {
					groups.add(row.getString("version"));
				}
			}
		}
		return groups;
	}
}
