package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.model.CloudLadderResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 云梯（运维服务）跳转：产品实例编码、运维服务认证、手机号与地址
 */
public class CloudLadderSkipUtils {

	private static Log logger = LogFactory.getLog(CloudLadderSkipUtils.class);

	/**
	 * The cloud product instance code of this environment (setting "prodinstcode").
	 */
	public static String getProdInstCode() {
		// Null when the setting is absent.
		return System.getProperty(UserCenterCardUtil.PRODINSTCODE);
	}

	/**
	 * The operations portal's address (setting "ops.url"), ending with "/".
	 */
	public static String getOPSUrl() {
		String url = System.getProperty("ops.url", "");
		// "h" gives "h/", "h/" stays "h/", and an empty address stays empty.
		return url.isEmpty() || url.endsWith("/") ? url : url + '/';
	}

	/**
	 * The signed-in user's phone, which the operations portal knows the user by.
	 */
	public static String getOPSPhone() {
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user", "phone");
		// An unknown user gives a null phone, which is still sent in the body.
		return user == null ? null : user.getString("phone");
	}

	/**
	 * Asks the operations portal for a sign-in token for the user's phone and the product instance:
	 * {msg, error, token}; null when the portal cannot be reached or answers nothing.
	 */
	public static Map<String, Object> cloudLadderAuth() {
		Map<String, String> header = new HashMap<>(2);
		// The body is sent form-encoded, not as JSON.
		header.put("Content-Type", "application/x-www-form-urlencoded");
		Map<String, Object> body = new HashMap<>(4);
		body.put("phone", getOPSPhone());
		body.put("prodInstCode", getProdInstCode());
		String resp;
		try {
			resp = HttpClientUtils.post(getOPSUrl() + "boss/open/auth", header, body);
		} catch (Exception e) {
			// Any failure to reach the portal is logged and gives null, never an exception.
			logger.error("cloudLadderAuth error", e);
			return null;
		}
		if (StringUtils.isBlank(resp)) {
			return null;
		}
		JSONObject json = JSON.parseObject(resp);
		CloudLadderResp ladderResp = new CloudLadderResp(json.getString("msg"), json.getInteger("expireTime"), json.getString("accessToken"),
				json.getInteger("error"));
		// The result holds only msg, error and token; error is null when the answer has no
		// "error".
		Map<String, Object> result = new HashMap<>(4);
		result.put("msg", ladderResp.getMsg());
		result.put("error", ladderResp.getError());
		result.put("token", ladderResp.getAccessToken());
		return result;
	}
}
