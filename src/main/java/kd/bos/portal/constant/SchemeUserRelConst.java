/*
 * Entity name and field keys for the relation linking a user to a scheme; the dotted keys read
 * fields through the scheme reference.
 */
package kd.bos.portal.constant;

public interface SchemeUserRelConst {

	String MAIN_ENTITY_TYPE = "portal_scheme_user_rel";
	
	String PROP_USER = "user";
	
	String PROP_SCHEME = "scheme";

	String PROP_ID = "id";
	
	String PROP_SCHEMETYPE = "scheme.schemetype";
	
	String PROP_PAGETYPE = "scheme.pagetype";
	
	String PROP_BIZAPP = "scheme.bizapp";
	
	String PROP_FORMNUM = "scheme.formnum";
	
	String PROP_ENABLE = "scheme.enable";
}
