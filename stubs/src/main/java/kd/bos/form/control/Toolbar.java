// Stand-in tool bar: its items' clicks go to the item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> itemListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemListeners.contains(listener)) {
			itemListeners.add(listener);
		}
	}

	/** Host side: whether a plug-in listens to the bar's items. */
	public boolean hasItemListeners() {
		return !itemListeners.isEmpty();
	}

	/** Host side: a click on one of the bar's items. */
	public void fireItemClick(String itemKey, String operationKey) {
		fireItemClick(itemKey, operationKey, (java.util.Map<String, Object>) null);
	}

	/** Host side: a click on one of the bar's items, with the parameters the client sends along. */
	public void fireItemClick(String itemKey, String operationKey, java.util.Map<String, Object> params) {
		ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
		if (params != null) {
			e.setParamsMap(params);
		}
		for (ItemClickListener l : new ArrayList<>(itemListeners)) {
			l.itemClick(e);
		}
	}

	/** Host side: a click on an item bound to an operation: beforeItemClick (may cancel), itemClick, then the operation. */
	public void fireItemClick(String itemKey, String operationKey, boolean runOperation) {
		kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operationKey);
		for (ItemClickListener l : new ArrayList<>(itemListeners)) {
			l.beforeItemClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		fireItemClick(itemKey, operationKey);
		if (runOperation && view != null) {
			view.invokeOperation(operationKey);
		}
	}
}
