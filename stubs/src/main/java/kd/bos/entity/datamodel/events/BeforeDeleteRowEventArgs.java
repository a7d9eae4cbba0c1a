// Stand-in event before entry rows are deleted: a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(Object entryKey, int[] rowIndexs) {
		super(entryKey);
		this.rowIndexs = rowIndexs;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
