/*
 * Entity name and field keys for a portal layout scheme; through NormalConst it also carries the
 * common id, number, name, enable, creator and modifier keys.
 */
package kd.bos.portal.constant;

public interface MainPageLayoutConst extends NormalConst{
	
	String MAIN_ENTITY_TYPE = "portal_scheme";
	
	String PROP_USER = "user";
	
	String PROP_PAGETYPE = "pagetype";	
	
	String PROP_BIZAPP = "bizapp";
	
	String PROP_FORMNUM = "formnum";
	
	String PROP_LAYOUT = "layout";
	
	String PROP_ISEDIT = "isedit";
	
	String PROP_ISPRESET = "ispreset";
	
	String PROP_SCHEMETYPE = "schemetype";
	
	String PROP_ISMULTIORG = "ismultiorg";

}
