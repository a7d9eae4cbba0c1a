// Stand-in enterprise chat server: app tickets for a user, the public accounts a user subscribes to and their messages.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class YzjRoutes {
	public static void register() {
		// an app the chat server knows: {appId, secret}
		OutsideServer.register("/yzj/app", r -> {
			OutsideServer.data("yzjapps").put(r.json().getString("appId"), r.json().getString("secret"));
			return "{}";
		});
		// a user subscribes to a public account: {openId, pubid, pubname, photourl}
		OutsideServer.register("/yzj/pub/subscribe", r -> {
			list("yzjsubs").add(r.json());
			return "{}";
		});
		// a public account sends a message: {pubid, msgType, content, sendTime, param}
		OutsideServer.register("/yzj/pub/send", r -> {
			list("yzjmsgs").add(r.json());
			return "{}";
		});
		OutsideServer.register("/yzj/gateway/oauth2/token/getAccessToken", YzjRoutes::ticket);
		OutsideServer.register("/yzj/imsdk/pub/findSsbMsgPub.do", r -> {
			String openId = user(r);
			JSONArray pubs = new JSONArray();
			for (Object o : list("yzjsubs")) {
				JSONObject s = (JSONObject) o;
				if (openId != null && openId.equals(s.getString("openId"))) {
					JSONObject p = new JSONObject(true);
					p.put("pubid", s.getString("pubid"));
					p.put("pubname", s.getString("pubname"));
					p.put("photourl", s.getString("photourl"));
					pubs.add(p);
				}
			}
			return openId == null ? "[]" : pubs.toJSONString();
		});
		OutsideServer.register("/yzj/imsdk/pub/msglist.do", r -> {
			JSONObject answer = new JSONObject(true);
			if (user(r) == null) {
				answer.put("success", false);
				return answer.toJSONString();
			}
			String pubId = r.json().getString("userId");
			int count = r.json().getIntValue("count");
			List<Object> msgs = new ArrayList<>();
			for (Object o : list("yzjmsgs")) {
				if (pubId != null && pubId.equals(((JSONObject) o).getString("pubid")) && msgs.size() < count) {
					msgs.add(o);
				}
			}
			JSONObject data = new JSONObject(true);
			data.put("list", msgs);
			answer.put("success", true);
			answer.put("data", data);
			return answer.toJSONString();
		});
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(String name) {
		return (List<Object>) OutsideServer.data("yzj").computeIfAbsent(name, n -> new ArrayList<>());
	}

	/** The user a ticket was issued for (null: no such ticket). */
	private static String user(OutsideServer.Request r) {
		Object openId = OutsideServer.data("yzjtickets").get(String.valueOf(r.param("ticket")));
		return openId == null ? null : openId.toString();
	}

	/** A ticket for a known app whose secret matches, bound to the user's openId. */
	private static String ticket(OutsideServer.Request r) {
		JSONObject req = r.json();
		Object secret = OutsideServer.data("yzjapps").get(String.valueOf(req.getString("appId")));
		JSONObject answer = new JSONObject(true);
		if (secret == null || !secret.equals(req.getString("secret")) || req.getString("openId") == null) {
			answer.put("success", false);
			answer.put("error", "app or user unknown");
			return answer.toJSONString();
		}
		String ticket = UUID.randomUUID().toString().replace("-", "");
		OutsideServer.data("yzjtickets").put(ticket, req.getString("openId"));
		JSONObject data = new JSONObject(true);
		data.put("accessToken", ticket);
		answer.put("success", true);
		answer.put("data", data);
		return answer.toJSONString();
	}
}
