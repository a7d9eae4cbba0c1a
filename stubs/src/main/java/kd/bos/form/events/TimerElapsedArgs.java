// Stand-in timer event of a form.
package kd.bos.form.events;

import java.util.EventObject;

public class TimerElapsedArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public TimerElapsedArgs(Object source) {
		super(source);
	}
}
