/*
 * Verification modes, each tagged with a string code from "1" to "3".
 */
package kd.bos.portal.model;

public enum VerifyModeEnum {
	
	PHONE("1"),
	
	EMAIL("2"),
	
	PASSWORD("3");
	
	private String type;
	
	private VerifyModeEnum(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
}
