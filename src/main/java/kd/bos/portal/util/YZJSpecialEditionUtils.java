/*
 * Answers YZJ special-edition questions by combining a license count with values from one cached
 * application parameter map. isYunZhiJiaEdition needs both the license and the edition flag. The
 * flag check, isMissYzjParams and isStartPortal all read through getSystemParams, so they see the
 * same parameter scope. Nothing is cached here, so every call loads again.
 */
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class YZJSpecialEditionUtils
{
	
	private static final String IS_ENABLE_YZJ_PORTAL = "is_enable_yzj_portal";
	
	private static final String KEY_CONFIG_EDITION = "isyzjspecialversion";

	private static final String LICENSE_GROUP_ID_PRO_ICPL = "103";

	private static final String YZJ_APP_HOST = "syunzhijiaapphost";

	private static final String YZJ_APP_ID = "syzjappid";

	private static final String YZJ_APP_SECRET = "syzjappsecret";

	private static final String CONSUMER_KEY = "sconsumerkey";
	
	private static final String CONSUMER_SECRET = "sconsumersecret";
	/**
	 * 是否为云之家版，是否授权与开启云之家版的设置
	 */
	public static Boolean isYunZhiJiaEdition()
	{
		// The && stops early, so the parameter map is loaded only when the license group has a
		// positive total.
		return hashYunZhiJiaLicense() && isOpenYunzhiJiaSetting();
	}

	/**
	 * 是否有云之家授权
	 */
	public static Boolean hashYunZhiJiaLicense()
	{
		// A total of zero or less counts as unlicensed.
		return LicenseServiceHelper.getTotalNumber(LICENSE_GROUP_ID_PRO_ICPL) > 0;
	}
	
	public static String getYunZhiJiaLicenseName()
	{
		return (String) LicenseGroupUtil.getLicenseGroupV2(null).get(LICENSE_GROUP_ID_PRO_ICPL);
	}
	/**
	 * 参数设置中是否开启了云之家版
	 */
	public static Boolean isOpenYunzhiJiaSetting()
	{
		
		Map<String, Object> paramMap = getSystemParams();
		
		Boolean isYzjSpecialVersion = (Boolean) paramMap.get(KEY_CONFIG_EDITION);
		
		// A missing key gives false instead of a NullPointerException from unboxing.
		return isYzjSpecialVersion != null && isYzjSpecialVersion;
	}
	
	/**
	 * 检查云之家所需要的参数是否设置，缺失时返回提示信息，否则返回空串
	 */
	public static String isMissYzjParams() {
		
		Map<String, Object> paramMap = getSystemParams();
		
		// The gateway group needs host, app id and secret, and any blank or absent value counts as
		// missing.
		Boolean missGatewayConf = StringUtils.isBlank(paramMap.get(YZJ_APP_HOST)) || StringUtils.isBlank(paramMap.get(YZJ_APP_ID)) || StringUtils.isBlank(paramMap.get(YZJ_APP_SECRET));
		
		Boolean missConsumerConf = StringUtils.isBlank(paramMap.get(CONSUMER_KEY)) || StringUtils.isBlank(paramMap.get(CONSUMER_SECRET));
		
		if(missGatewayConf || missConsumerConf) {
			
			return ResManager.loadKDString("打开失败,请完善“智能协同云参数”的所有配置，配置路径为：系统服务云>>基础服务>>参数配置>>智能协同云参数", 
										   "YZJSpecialEditionUtils_0", "bos-portal-plugin");
		}
		
		// An empty string, not null, means all five values are set.
		return "";
	}
	
	private static Map<String, Object> getSystemParams(){
		
		AppParam appParam = new AppParam();
		
		appParam.setAppId("83bfebc8000037ac");
		
		appParam.setViewType("15");
		
		appParam.setOrgId(100000L);
		
		appParam.setActBookId(0L);
		
		// Every public check uses this one fixed scope (app id, view type, org and account book),
		// and the map comes from the parameter cache.
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return paramMap;
	}
	
	/**
	 * 判断云之家门户开关是否打开
	 */
	public static Boolean isStartPortal() {
		
		Map<String, Object> paramMap = getSystemParams();
		
		Boolean isYzjSpecialVersion = (Boolean) paramMap.get(IS_ENABLE_YZJ_PORTAL);
		
		// The portal switch follows the same rule, so an absent key reads as false.
		return isYzjSpecialVersion != null && isYzjSpecialVersion;
	}
}
