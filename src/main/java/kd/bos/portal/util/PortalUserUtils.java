/*
 * Static lookups of business-partner data for a user. The first loads the user's
 * default-organisation record with the bizpartner reference and its name. The second reads a
 * partner's name by id. Both use the first match and return null when nothing matches.
 */
package kd.bos.portal.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户个人相关信息处理 工具基础类
 */
public class PortalUserUtils {

	private static Log log = LogFactory.getLog(PortalUserUtils.class);

	/**
	 * 加载当前用户和业务伙伴的缺省关系
	 * 
	 * @param userID
	 * @return 默认用户和业务伙伴关系对象
	 */
	public static DynamicObject loadUserDefaultBusPartner(long userID) {
		QFilter userFilter = new QFilter("user", "=", Long.valueOf(userID));
		QFilter[] filters = { userFilter };
		DynamicObject[] defaultOrgArr = BusinessDataServiceHelper.load("bas_userdefaultorg", "bizpartner,bizpartner.name",
				filters);
		DynamicObject defaultOrgObj = null;
		if (defaultOrgArr != null && defaultOrgArr.length > 0) {
			// If several records match the user, only the first is used.
			defaultOrgObj = defaultOrgArr[0];
		}
		return defaultOrgObj;
	}

	/**
	 * 加载业务伙伴名称
	 * 
	 * @param id
	 * @return 业务伙伴名称
	 */
	public static String getBusPartnerName(Long id) {
		QFilter filter = new QFilter("id", "=", id);
		QFilter[] filters = { filter };
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_bizpartner", "id,name", filters);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			// Returns null when no partner has this id.
			return dynamicObjects[0].getString("name");
		}
		return null;
	}
	
}
