/*
 * Entity name and field keys for the relation linking a group to a user.
 */
package kd.bos.portal.constant;

public interface GroupUserRelConst {

	String MAIN_ENTITY_TYPE = "portal_group_user_rel";

	String PROP_GROUP = "group";
	
	String PROP_USER = "user";
}
