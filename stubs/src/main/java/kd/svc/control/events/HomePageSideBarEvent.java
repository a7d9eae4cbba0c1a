// Stand-in side bar click event: the args the client sends.
package kd.svc.control.events;

import java.util.EventObject;
import java.util.Map;

public class HomePageSideBarEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Map<String, Object> args;

	public HomePageSideBarEvent(Object source, Map<String, Object> args) {
		super(source);
		this.args = args;
	}

	public Map<String, Object> getArgs() {
		return args;
	}
}
