// Stand-in event before a view runs an operation: a form plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeDoOperationEventArgs(FormOperate source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
