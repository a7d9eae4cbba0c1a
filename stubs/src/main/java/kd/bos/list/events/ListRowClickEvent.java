// Stand-in click on a list row (the row is selected on the list).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ListRowClickEvent(Object source) {
		super(source);
	}
}
