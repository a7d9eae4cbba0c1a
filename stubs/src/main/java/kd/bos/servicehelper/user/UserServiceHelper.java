// Stand-in user service: users are the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;

public class UserServiceHelper {
	public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object options) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Long id : userIds) {
			DynamicObject user = Store.get("bos_user", id);
			if (user != null) {
				Map<String, Object> row = new HashMap<>();
				for (String f : fields) {
					row.put(f, user.get(f));
				}
				out.add(row);
			}
		}
		return out;
	}

	public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
		Map<Long, String> out = new HashMap<>();
		for (Long id : userIds) {
			DynamicObject user = Store.get("bos_user", id);
			String path = user == null ? null : user.getString("picturefield");
			out.put(id, path != null && isGetFullPath ? UrlService.getCheckAuthImageUrl(path) : path);
		}
		return out;
	}
}
