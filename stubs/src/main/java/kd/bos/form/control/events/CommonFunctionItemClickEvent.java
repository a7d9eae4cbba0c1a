// Stand-in click on an item of the common functions control: groupId (app number) and itemId (menu id).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class CommonFunctionItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Map<String, Object> params;

	public CommonFunctionItemClickEvent(Object source, Map<String, Object> params) {
		super(source);
		this.params = params;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
