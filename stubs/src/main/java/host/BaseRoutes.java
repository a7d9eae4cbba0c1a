// Stand-in upgrade centre login (gated launch): issues access tokens, which the management centre stand-in checks.
package host;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

public class BaseRoutes {
	/** Setting: the upgrade centre's base URL. */
	public static final String MC = "mc.server.url";

	public static void register() {
		OutsideServer.setting(MC, "/mc");
		OutsideServer.register("/mc/api/upgradeLogin.do", BaseRoutes::login);
	}

	/** A JSON POST with an accountId gets a new token: {state, data: {access_token}}. */
	private static String login(OutsideServer.Request r) {
		JSONObject answer = new JSONObject(true);
		if (!"POST".equals(r.method) || !r.json().containsKey("accountId")) {
			answer.put("state", "error");
			answer.put("errorMsg", "accountId is required");
			return answer.toJSONString();
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		OutsideServer.data("mctokens").put(token, r.json().getString("accountId"));
		JSONObject data = new JSONObject(true);
		data.put("access_token", token);
		answer.put("state", "success");
		answer.put("data", data);
		return answer.toJSONString();
	}

	/** Whether the upgrade centre issued this token. */
	public static boolean issued(String token) {
		return token != null && OutsideServer.data("mctokens").containsKey(token);
	}
}
