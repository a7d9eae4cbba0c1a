// Stand-in list chat event (the host never raises it; plug-ins may cancel it).
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public ChatEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
