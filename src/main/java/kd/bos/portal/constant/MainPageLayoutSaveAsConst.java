/*
 * Form name and field keys for the save-as form: number, name, group ids, org ids and edit flag.
 */
package kd.bos.portal.constant;

/**
 * 个人/分组方案另存为一个新的系统默认方案，或者其他分组方案
 *
 */
public interface MainPageLayoutSaveAsConst {

	String MAIN_ENTITY_TYPE = "pc_main_scheme_saveas";
	
	String PROP_NUMBER = "number";
	
	String PROP_NAME = "name";
	
	String PROP_GROUPIDS = "groupids";
	
	String PROP_ORGIDS = "orgids";
	
	String PROP_ISEDIT = "isedit";
}
