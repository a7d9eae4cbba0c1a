// Stand-in tab container: the current tab page (the first page of its "tabs" definition until one is selected) and tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	public String getCurrentTab() {
		Object current = state.get("currenttab");
		if (current == null && view instanceof kd.bos.mvc.form.FormView) {
			String pages = ((kd.bos.mvc.form.FormView) view).def.pairs("tabs").get(key);
			current = pages == null || pages.isEmpty() ? null : pages.split("\\s+")[0];
		}
		return (String) current;
	}

	/** The tab pages of the definition's "tabs" entry. */
	public List<kd.bos.form.control.Control> getItems() {
		List<kd.bos.form.control.Control> items = new ArrayList<>();
		String pages = view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).def.pairs("tabs").get(key) : null;
		for (String page : pages == null || pages.isEmpty() ? new String[0] : pages.split("\\s+")) {
			kd.bos.form.control.Control c = new kd.bos.form.control.Control();
			c.setKey(page);
			items.add(c);
		}
		return items;
	}

	/** Shows a tab page (no select event, as when the server activates it). */
	public void activeTab(String tabKey) {
		state.put("currenttab", tabKey);
	}

	/** Host side: the user selects a tab page. */
	public void fireTabSelect(String tabKey) {
		state.put("currenttab", tabKey);
		TabSelectEvent e = new TabSelectEvent(this, tabKey);
		for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
			l.tabSelected(e);
		}
	}

	private final List<kd.bos.form.control.events.TabCloseListener> tabCloseListeners = new ArrayList<>();
	private final List<kd.bos.form.control.events.ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addTabCloseListener(kd.bos.form.control.events.TabCloseListener listener) {
		tabCloseListeners.add(listener);
	}

	public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	/** Marks tabs (page ids) as pinned or not: each map holds pageId and fixed. */
	@SuppressWarnings("unchecked")
	public void setHomePageTabFixed(List<java.util.Map<String, Object>> tabs) {
		java.util.Map<String, Object> fixed = (java.util.Map<String, Object>) state.computeIfAbsent("fixed", k -> new java.util.LinkedHashMap<>());
		tabs.forEach(t -> fixed.put(String.valueOf(t.get("pageId")), t.get("fixed")));
	}

	/** Host side: the user closes tabs (by their keys, the pages' ids). */
	public void fireTabClose(List<String> tabKeys) {
		kd.bos.form.control.events.TabCloseEvent e = new kd.bos.form.control.events.TabCloseEvent(this, tabKeys);
		for (kd.bos.form.control.events.TabCloseListener l : new ArrayList<>(tabCloseListeners)) {
			l.tabClose(e);
		}
	}

	/** Host side: a click on an item (button) of the tab bar. */
	public void fireItemClick(String itemKey) {
		kd.bos.form.control.events.ItemClickEvent e = new kd.bos.form.control.events.ItemClickEvent(this, itemKey, itemKey);
		for (kd.bos.form.control.events.ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.itemClick(e);
		}
	}
}
