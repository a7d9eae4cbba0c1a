// Stand-in tile panel: tiles with their icons; tile clicks go to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.TileItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TileItemClickEvent;
import kd.bos.form.control.events.TileItemClickListener;

public class TilePanel extends Control {
	private final List<TileItemClickListener> listeners = new ArrayList<>();

	public void addItemClickListener(TileItemClickListener listener) {
		listeners.add(listener);
	}

	public void setData(List<TileItem> data) {
		state.put("data", data);
	}

	public void setFontClass(List<String> fontClass) {
		state.put("fontclass", fontClass);
	}

	public void setTextClickable(boolean textClickable) {
		state.put("textclickable", textClickable);
	}

	/** Host side: a click on a tile (ids from the outer tile down to the clicked one). */
	public void fireItemClick(List<String> params) {
		TileItemClickEvent e = new TileItemClickEvent(this, params);
		new ArrayList<>(listeners).forEach(l -> l.itemClick(e));
	}
}
