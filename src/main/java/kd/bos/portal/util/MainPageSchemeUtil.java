/*
 * Reads the public parameter ignoresql from the parameter cache. Only text that parses as true, in
 * any letter case, yields true; a missing value or any exception gives false, and the exception is
 * logged at info level.
 */
package kd.bos.portal.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MainPageSchemeUtil {
	
	private static Log logger = LogFactory.getLog(MainPageSchemeUtil.class);

	/**
	 * 获取首页卡片使用缓存开关时间<br>
	 * true：不使用缓存，false：使用缓存，默认为false<br>
	 * @return
	 */
	public static Boolean isIgnoreSql() {
		Boolean isIgnoreSql = Boolean.FALSE;
		try {
			Object object = SystemParamServiceHelper.loadPublicParameterFromCache("ignoresql");
			if (object != null) {
				isIgnoreSql = Boolean.parseBoolean(object.toString());
			}
		} catch (Exception e) {
			logger.info("获取首页卡片使用缓存开关时间异常：" + e.getMessage());
		}
		return isIgnoreSql;
	}

}
