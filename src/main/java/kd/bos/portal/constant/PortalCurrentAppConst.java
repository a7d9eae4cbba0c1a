/*
 * Entity name and field keys recording each user's current portal app.
 */
package kd.bos.portal.constant;

public interface PortalCurrentAppConst {

	String MAIN_ENTITY_TYPE = "bos_portal_current_app";
	
	String PROP_CURRENTAPP = "currentapp";
	
	String PROP_USER = "user";
}
