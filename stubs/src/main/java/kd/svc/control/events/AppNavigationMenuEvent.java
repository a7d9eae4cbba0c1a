// Stand-in event of the app navigation menu: the arguments the browser sends.
package kd.svc.control.events;

import java.util.EventObject;
import java.util.Map;

public class AppNavigationMenuEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Map<String, Object> args;

	public AppNavigationMenuEvent(Object source, Map<String, Object> args) {
		super(source);
		this.args = args;
	}

	public Map<String, Object> getArgs() {
		return args;
	}
}
