/*
 * Entity name and field keys for a user's marked menus, each tied to an app and a creation time.
 */
package kd.bos.portal.constant;

public interface UserMarkedMenuConst {

	String MAIN_ENTITYTYPE = "portal_usermarkedmenu";
	
	String PROP_USER = "user";
	
	String PROP_APP = "bizapp";
	
	String PROP_MENU = "menu";
	
	String PROP_CREATETIME = "createtime";
}
