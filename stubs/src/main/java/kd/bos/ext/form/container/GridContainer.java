// Stand-in card grid container: its layout, design mode, the cards added to it and its item clicks (addCard, editEnd, ...).
package kd.bos.ext.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Toolbar;

public class GridContainer extends Toolbar {
	/** Clears the grid and shows the layout (null: an empty grid). */
	public void reset(String layout) {
		state.put("layout", layout);
		state.remove("cards");
	}

	@SuppressWarnings("unchecked")
	public void addCards(List<Map<String, Object>> cards) {
		((List<Object>) state.computeIfAbsent("cards", k -> new ArrayList<>())).addAll(cards);
	}

	public void setDesignMode(boolean designMode) {
		state.put("designmode", designMode);
	}

	public void setIsDefaultVisible(boolean visible) {
		state.put("defaultvisible", visible);
	}

	/** Asks the client to fire the grid's "trigger" item (the grid reloads its scheme). */
	public void triggerContainer() {
		fireItemClick("trigger", "trigger");
	}
}
