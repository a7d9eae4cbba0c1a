/*
 * Entity name and field keys for the relation linking a scheme to an organization.
 */
package kd.bos.portal.constant;

public interface SchemeOrgRelConst {

	String MAIN_ENTITY_TYPE = "bos_orgmainpage_rel";
	
	String PROP_ORG = "org";

	String PROP_SCHEME = "scheme";
}
