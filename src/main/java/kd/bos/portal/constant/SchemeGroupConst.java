/*
 * Holds the entity name for portal scheme groups.
 */
package kd.bos.portal.constant;

public interface SchemeGroupConst {

	String MAIN_ENTITY_TYPE = "portal_scheme_group";
}
