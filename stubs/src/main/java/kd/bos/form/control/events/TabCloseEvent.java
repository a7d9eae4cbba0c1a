// Stand-in tab close event: the keys (page ids) of the tabs the user closes.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TabCloseEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<String> tabKeys;

	public TabCloseEvent(Object source, List<String> tabKeys) {
		super(source);
		this.tabKeys = tabKeys;
	}

	public List<String> getTabKeys() {
		return tabKeys;
	}
}
