// Stand-in web socket message builder: the action and its parameters as JSON.
package kd.bos.message.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MsgSessionUtil {
	public static String buildWebSocketAction(String action, Map<String, Object> params) {
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("action", action);
		msg.put("params", params);
		return JSON.toJSONString(msg);
	}
}
