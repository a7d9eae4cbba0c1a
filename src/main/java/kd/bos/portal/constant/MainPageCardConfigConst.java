/*
 * Entity name and field keys for per-user card settings on a home page: card id, type, title,
 * custom name, config and layout.
 */
package kd.bos.portal.constant;

public interface MainPageCardConfigConst {
	
	String MAIN_ENTITY_TYPE = "bos_mainpagecardconfig";
	
	String PROP_USER = "user";
	
	String PROP_CARDID = "cardid";
	
	String PROP_CARDTYPE = "cardtype";
	
	String PROP_CONFIG = "config";
	
	String PROP_MAINPAGE_LAYOUT = "mainpagelayout";
	
	String PROP_CARDTITLE = "cardtitle";
	
	String PROP_CUSTOMNAME = "customname";	

}
