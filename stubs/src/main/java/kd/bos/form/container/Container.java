// Stand-in container: a panel whose controls can be added at run time (kept in its state, shown by Host.screen).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
	private final List<Control> items = new ArrayList<>();

	/** The controls inside the container (edits built at run time are added here). */
	public List<Control> getItems() {
		return items;
	}

	/** Removes controls added at run time, by key. */
	@SuppressWarnings("unchecked")
	public void deleteControls(String... keys) {
		List<Map<String, Object>> items = (List<Map<String, Object>>) state.get("controls");
		if (items != null) {
			items.removeIf(i -> java.util.Arrays.asList(keys).contains(String.valueOf(i.get("key"))));
		}
	}

	public void setBackgroundImg(String url) {
		state.put("backgroundimg", url);
	}

	/** Adds controls at a place among the run-time controls (-1: at the end). */
	@SuppressWarnings("unchecked")
	public void insertControls(int index, List<Map<String, Object>> items) {
		List<Map<String, Object>> all = (List<Map<String, Object>>) state.computeIfAbsent("controls", k -> new ArrayList<>());
		all.addAll(index < 0 || index > all.size() ? all.size() : index, items);
	}

	@SuppressWarnings("unchecked")
	public void addControls(List<Map<String, Object>> items) {
		((List<Map<String, Object>>) state.computeIfAbsent("controls", k -> new ArrayList<>())).addAll(items);
	}
}
