// Stand-in click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ClickEvent(Object source) {
		super(source);
	}

	private java.util.Map<String, Object> paramsMap;

	public ClickEvent(Object source, java.util.Map<String, Object> paramsMap) {
		super(source);
		this.paramsMap = paramsMap;
	}

	/** The parameters the client sends with the click (custom controls such as the tab bar). */
	public java.util.Map<String, Object> getParamsMap() {
		return paramsMap;
	}
}
