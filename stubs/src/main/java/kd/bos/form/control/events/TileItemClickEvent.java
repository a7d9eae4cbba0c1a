// Stand-in click on a tile: the ids from the outer tile down to the clicked one.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TileItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<String> params;

	public TileItemClickEvent(Object source, List<String> params) {
		super(source);
		this.params = params;
	}

	public List<String> getParams() {
		return params;
	}
}
