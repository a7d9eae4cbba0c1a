package kd.bos.portal.plugin.yzj;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 企业聊天应用页面：企业聊天应用地址
 */
public class BaseYZJPlugin extends AbstractFormPlugin {

	private static final String YZJ_APP_HOST = "syunzhijiaapphost";

	/**
	 * The address of an enterprise-chat app; empty unless the enterprise-chat edition is licensed and switched on
	 * and its host is set ("智能协同云参数").
	 */
	public static String getYzjUrl(String appKey) {
		if (!YZJSpecialEditionUtils.isYunZhiJiaEdition()) {
			return "";
		}
		// These are the fixed coordinates of the parameter set that holds the enterprise-chat app
		// host.
		AppParam appParam = new AppParam("83bfebc8000037ac", "15", 100000L, 0L);
		Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		// A missing or blank value becomes "", not the text "null" that String.valueOf would give.
		String host = StringUtils.isBlank(params.get(YZJ_APP_HOST)) ? "" : String.valueOf(params.get(YZJ_APP_HOST));
		if (StringUtils.isBlank(host)) {
			return "";
		}
		// This puts exactly one "/" before the key: host "h" or "h/" with key "k" both give "h/k".
		return (host.endsWith("/") ? host : host + "/") + appKey;
	}

	/**
	 * The app's address with the url parameters the app was opened with.
	 */
	public static String getYzjUrl(String trdAppId, String urlParam) {
		String url = getYzjUrl(trdAppId);
		// With no address, the parameters are never attached; an empty urlParam leaves the address
		// as it is.
		if (StringUtils.isBlank(url) || StringUtils.isBlank(urlParam)) {
			return url;
		}
		// "h/k" with "a=1" gives "h/k?a=1"; "h/k?x=1" with "a=1" gives "h/k?x=1&a=1".
		return url + (url.contains("?") ? "&" : "?") + urlParam;
	}

	/**
	 * The page cache key of the url parameters an enterprise-chat app was opened with.
	 */
	public static String getURLParamCacheKey(String trdAppId) {
		return "yzj_urlparam_" + trdAppId;
	}
}
