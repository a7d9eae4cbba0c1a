/*
 * Three portal scheme kinds, each with a code: system default "1", group "2", user "3"; toString
 * and getValue both return that code.
 */
package kd.bos.portal.constant;

public enum SchemeType {
	SysDefScheme("1"),
	GroupScheme("2"),
	UserScheme("3");

	private String value;

	SchemeType(String pValue) {
		this.value = pValue;
	}	
	public String getValue() {
		return value;
	}
	
	private void setValue(String value) {
		this.value = value;
	}
	public String toString(){
		return value;
	}
	/**
	 * Reverse of getValue; any other code gives null.
	 */
	public static SchemeType getSchemeType(String value){
		SchemeType type = null;
		switch (value) {
		case "1":
			type = SysDefScheme;
			break;
		case "2":
			type = GroupScheme;
			break;
		case "3":
			type = UserScheme;
			break;
		}
		return type;
	}
}
