/*
 * User, default and factory app scheme kinds, with Integer codes 1 to 3.
 */
package kd.bos.portal.model;

public enum AppSchemeType {
	USERSCHEME(1),
	DEFAULTSCHEME(2),
	FACTORYSCHEME(3)	;

	private Integer value;

	AppSchemeType(Integer pValue) {
		this.value = pValue;
	}	
	public Integer getValue() {
		return value;
	}
	
	private void setValue(Integer value) {
		this.value = value;
	}
}
