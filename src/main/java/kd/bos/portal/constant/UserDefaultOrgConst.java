package kd.bos.portal.constant;

/**
 * 用户默认组织
 * 
 *
 */
public interface UserDefaultOrgConst {

	/**
	 * 实体类型
	 */
	String MAIN_ENTITY_TYPE = "bas_userdefaultorg";

	/**
	 * 业务伙伴
	 */
	String PROP_BIZPARTNER = "bizpartner";

	/**
	 * 用户
	 */
	String PROP_USER = "user";

	/**
	 * 默认组织
	 */
	String PROP_ORG = "org";

}
