// Stand-in tool bar: its items' clicks go to the item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> itemListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		itemListeners.add(listener);
	}

	/** Host side: whether a plug-in listens to the bar's items. */
	public boolean hasItemListeners() {
		return !itemListeners.isEmpty();
	}

	/** Host side: a click on one of the bar's items. */
	public void fireItemClick(String itemKey, String operationKey) {
		ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
		for (ItemClickListener l : new ArrayList<>(itemListeners)) {
			l.itemClick(e);
		}
	}
}
