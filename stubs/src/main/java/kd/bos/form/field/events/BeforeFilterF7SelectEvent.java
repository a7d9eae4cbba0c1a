// Stand-in event before a list's filter panel opens the F7 list of a field: plug-ins may add custom parameters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeFilterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Map<String, Object> customParams;

	public BeforeFilterF7SelectEvent(Object source, String fieldName, Map<String, Object> customParams) {
		super(source);
		this.customParams = customParams;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}
}
