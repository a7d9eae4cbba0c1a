// Stand-in list box: its entries (state "items"); Host.listboxClick tells its listeners which entry was clicked.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
	private final List<ListboxClickListener> listeners = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public void addItems(List<ListboxItem> items) {
		((List<Object>) state.computeIfAbsent("items", k -> new ArrayList<>())).addAll(items);
	}

	public void addListboxClickListener(ListboxClickListener listener) {
		listeners.add(listener);
	}

	/** Host side: a click on an entry. */
	public void fireListboxClick(String itemId) {
		state.put("selected", itemId);
		ListboxEvent e = new ListboxEvent(this, itemId);
		for (ListboxClickListener l : new ArrayList<>(listeners)) {
			l.listboxClick(e);
		}
	}
}
