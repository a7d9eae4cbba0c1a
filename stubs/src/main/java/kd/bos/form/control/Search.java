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

	/** Host side: text entered in the box. */
	public void fireSearch(String text) {
		state.put("text", text);
		SearchEnterEvent e = new SearchEnterEvent(this, text);
		for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
			l.search(e);
		}
	}
}
