/*
 * Entity name and field keys for the relation linking a scheme to a group.
 */
package kd.bos.portal.constant;

public interface SchemeGroupRelConst {

	String MAIN_ENTITY_TYPE = "protal_scheme_group_rel";
	
	String PROP_GROUP = "group";
	
	String PROP_SCHEME = "scheme";

}
