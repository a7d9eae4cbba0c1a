// Stand-in search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> enterListeners = new ArrayList<>();

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	/** The controls inside the search box (the stand-in box holds none). */
	public List<Control> getItems() {
		return new ArrayList<>();
	}

	/** Host side: text entered in the box. */
	public void fireSearch(String text) {
		state.put("text", text);
		SearchEnterEvent e = new SearchEnterEvent(this, text);
		for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
			l.search(e);
		}
	}

	private final List<kd.bos.form.control.events.ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	/** Host side: the user picks an entry of the search result (its type, id ...). */
	public void fireItemClick(java.util.Map<String, Object> params) {
		kd.bos.form.control.events.ItemClickEvent e = new kd.bos.form.control.events.ItemClickEvent(this, key, key);
		e.setParamsMap(params);
		for (kd.bos.form.control.events.ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.itemClick(e);
		}
	}

	/** Host side: the complex search (entrance and help) the box asks its listeners for; kept in its state. */
	public List<Object> fireComplexSearch(String text) {
		SearchEnterEvent e = new SearchEnterEvent(this, text);
		List<Object> result = new ArrayList<>();
		for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
			List<Object> r = l.getComPlexSearchList(e);
			if (r != null) {
				result.addAll(r);
			}
		}
		state.put("result", result);
		return result;
	}
}
