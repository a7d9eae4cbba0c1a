/*
 * Four scheme operations, each with an Integer code from 1 to 4 read through getValue.
 */
package kd.bos.portal.model;

public enum AppOperationType {
	MODIFYUSERSCHEME(1),
	MODIFYDEFAULTSCHEME(2),
	RESETDEFAULTSCHEME(3),
	RESETFACTORYSCHEME(4)	;

	private Integer value;

	AppOperationType(Integer pValue) {
		this.value = pValue;
	}	
	public Integer getValue() {
		return value;
	}
	
	private void setValue(Integer value) {
		this.value = value;
	}
}
