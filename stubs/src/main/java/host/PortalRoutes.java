// Stand-in outside services of the portal: user-centre card lists (by access token) and the operations portal's sign-in tokens.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

public class PortalRoutes {
	public static void register() {
		// UserCenterCardUtil reads the user centre's base URL from "url" (the routes below it share sysint's tokens)
		OutsideServer.setting("url", "/usercenter/");
		OutsideServer.setting("ops.url", "/ops/");
		OutsideServer.register("/usercenter/clouduser/publish", r -> {
			// a JSON body is kept as the item itself (cards: id, name, card_type; messages: title, sendTime, url {value})
			JSONObject json = r.body.startsWith("{") ? r.json() : null;
			List<Object> items = list(json != null ? json.getString("type") : r.param("type"));
			JSONObject item = new JSONObject(true);
			if (json != null) {
				item.putAll(json);
				item.remove("type");
			} else {
				item.put("title", r.param("title"));
				item.put("uid", r.param("uid"));
			}
			items.add(item);
			return "{}";
		});
		for (String type : new String[] { "config", "course", "knowledge", "activity" }) {
			OutsideServer.register("/usercenter/clouduser/" + type, r -> cards(r, type));
		}
		OutsideServer.register("/ops/boss/open/register", r -> {
			OutsideServer.data("opsusers").put(r.param("phone"), String.valueOf(r.param("prodInstCode")));
			return "{}";
		});
		OutsideServer.register("/ops/boss/open/auth", PortalRoutes::opsAuth);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(String type) {
		return (List<Object>) OutsideServer.data("usercentercards").computeIfAbsent(type, t -> new ArrayList<>());
	}

	/** The published cards of a type for the token's user (items without a uid are for everyone); a bad token or client is refused. */
	private static String cards(OutsideServer.Request r, String type) {
		Map<?, ?> token = (Map<?, ?>) OutsideServer.data("usertokens").get(String.valueOf(r.param("access_token")));
		Object secret = OutsideServer.data("userclients").get(String.valueOf(r.param("client_id")));
		JSONObject answer = new JSONObject(true);
		if (token == null || secret == null || !secret.equals(r.param("client_secret")) || !token.get("client_id").equals(r.param("client_id"))) {
			answer.put("errcode", 40003);
			answer.put("description_cn", "access token invalid");
			return answer.toJSONString();
		}
		List<Object> data = new ArrayList<>();
		for (Object o : list(type)) {
			Object uid = ((JSONObject) o).get("uid");
			if (uid == null || uid.equals(token.get("uid"))) {
				data.add(o);
			}
		}
		if ("config".equals(type)) {
			answer.put("errcode", 0);
			answer.put("data", data);
		} else {
			// message lists (course, knowledge, activity) answer errcode 200 and data {list}
			JSONObject page = new JSONObject(true);
			page.put("list", data);
			answer.put("errcode", 200);
			answer.put("data", page);
		}
		return answer.toJSONString();
	}

	/** A sign-in token for a phone registered for the product instance. */
	private static String opsAuth(OutsideServer.Request r) {
		Object inst = OutsideServer.data("opsusers").get(String.valueOf(r.param("phone")));
		JSONObject answer = new JSONObject(true);
		if (inst == null || !inst.equals(String.valueOf(r.param("prodInstCode")))) {
			answer.put("msg", "user not registered");
			answer.put("error", 1001);
			return answer.toJSONString();
		}
		answer.put("msg", "SUCCESS");
		answer.put("error", 0);
		answer.put("expireTime", 7200);
		answer.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
		return answer.toJSONString();
	}
}
