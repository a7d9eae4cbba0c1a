// Stand-in tool bar item click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String itemKey;
	private final String operationKey;

	public ItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source);
		this.itemKey = itemKey;
		this.operationKey = operationKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	private java.util.Map<String, Object> paramsMap = new java.util.HashMap<>();

	/** The item's parameters (custom controls such as the card grid send some with the click). */
	public java.util.Map<String, Object> getParamsMap() {
		return paramsMap;
	}

	public void setParamsMap(java.util.Map<String, Object> paramsMap) {
		this.paramsMap = paramsMap;
	}

	public String getOperationKey() {
		return operationKey;
	}
}
