/*
 * Two card counting modes, count and sum, with Integer codes 1 and 2.
 */
package kd.bos.portal.model;

public enum CardCountType {
	COUNT(1),
	SUM(2);

	private Integer value;

	CardCountType(Integer pValue) {
		this.value = pValue;
	}	
	public Integer getValue() {
		return value;
	}
	
	private void setValue(Integer value) {
		this.value = value;
	}
}
