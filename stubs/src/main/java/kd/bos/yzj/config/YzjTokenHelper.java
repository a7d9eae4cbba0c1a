// Stand-in enterprise chat token helper: asks the chat server (config url) for a ticket of the app for the signed-in user (openid).
package kd.bos.yzj.config;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.util.HttpClientUtils;
import kd.bos.yzj.model.YzjConfig;

public class YzjTokenHelper {
	public static String getToken(YzjConfig config, String scope) throws java.io.IOException {
		Map<String, Object> body = new HashMap<>();
		body.put("appId", config.getAppId());
		body.put("secret", config.getSecret());
		body.put("scope", scope);
		body.put("openId", RequestContext.get().getUserOpenId());
		JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(config.getUrl() + "/gateway/oauth2/token/getAccessToken", new HashMap<>(), JSON.toJSONString(body)));
		JSONObject data = answer.getJSONObject("data");
		return data == null ? null : data.getString("accessToken");
	}
}
