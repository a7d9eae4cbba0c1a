/*
 * Common property keys, inherited by MainPageLayoutConst: id, number, name, enable flag, creator,
 * modifier and their times.
 */
package kd.bos.portal.constant;

public interface NormalConst {
	
	String ID = "id";
	
	String NUM = "number";
	
	String NAME = "name";
	
	String ENABLE = "enable";
	
	String PROP_CREATOR = "creator";
	
	String PROP_CREATETIME = "createtime";

	String PROP_MODIFIER = "modifier";
	
	String PROP_MODIFYTIME = "modifytime";
}
