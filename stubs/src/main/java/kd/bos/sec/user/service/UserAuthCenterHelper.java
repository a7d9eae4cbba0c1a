// Stand-in user centre client: signed token and auth code requests to the user centre over HTTP ({errcode, data}).
package kd.bos.sec.user.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.util.HttpClientUtils;

public class UserAuthCenterHelper {
	public static Map<String, Object> getUserCenterAccessToken(String clientId, String secret, String uid, String prodInstCode, String host) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		Map<String, Object> body = new HashMap<>();
		body.put("client_id", clientId);
		body.put("uid", uid);
		body.put("prod_inst_code", prodInstCode);
		body.put("timestamp", timestamp);
		body.put("signiture", kd.bos.login.utils.SHAUtils.sha(clientId + secret + uid + prodInstCode + timestamp));
		return get(host, "clouderp/access_token", body);
	}

	public static Map<String, Object> getAuthCodeInfo(String token, String host, String clientId, String uid, String redirectUri) {
		Map<String, Object> body = new HashMap<>();
		body.put("access_token", token);
		body.put("client_id", clientId);
		body.put("uid", uid);
		body.put("redirect_uri", redirectUri);
		return get(host, "clouderp/auth_code", body);
	}

	private static Map<String, Object> get(String host, String path, Map<String, Object> body) {
		try {
			return JSON.parseObject(HttpClientUtils.get(host.endsWith("/") ? host + path : host + '/' + path, new HashMap<>(), body));
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}
}
