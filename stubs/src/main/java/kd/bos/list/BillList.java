// Stand-in list control: the rows of its entity that pass the list's filters, and the selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
	private ListFilterParameter filterParameter = new ListFilterParameter();
	private final List<ListRowClickListener> rowListeners = new ArrayList<>();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private ListSelectedRow current;
	/** Host side: the rows shown, and filters set from the filter panel. */
	public final List<DynamicObject> rows = new ArrayList<>();
	public final List<QFilter> panelFilters = new ArrayList<>();
	public kd.bos.mvc.list.ListDataProvider provider = new kd.bos.mvc.list.ListDataProvider();
	/** Host side: filters of the group tree node clicked in a tree list. */
	public final List<QFilter> treeFilters = new ArrayList<>();

	public ListFilterParameter getFilterParameter() {
		return filterParameter;
	}

	public void setFilterParameter(ListFilterParameter filterParameter) {
		this.filterParameter = filterParameter;
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		rowListeners.add(listener);
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection out = new ListSelectedRowCollection();
		out.addAll(selected);
		return out;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return current;
	}

	public void clearSelection() {
		selected.clear();
		current = null;
	}

	/** Reads the rows again: the list plug-ins' setFilter adds to the list's filters, then the store is queried. */
	public void refresh() {
		ListView lv = (ListView) view;
		List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
		filters.addAll(panelFilters);
		filters.addAll(treeFilters);
		SetFilterEvent e = new SetFilterEvent(this, filters, filterParameter.getOrderBy());
		lv.firePlugins(p -> {
			if (p instanceof IListPlugin) {
				((IListPlugin) p).setFilter(e);
			}
		});
		List<QFilter> all = new ArrayList<>(e.getQFilters());
		all.addAll(e.getBasedataCoreQFilters());
		rows.clear();
		provider.setQuery(lv.getEntityId(), all.toArray(new QFilter[0]), e.getOrderBy());
		rows.addAll(provider.getData(0, Integer.MAX_VALUE));
		selected.removeIf(r -> rows.stream().noneMatch(d -> same(d.getPkValue(), r.getPrimaryKeyValue())));
		if (current != null && !selected.contains(current)) {
			current = selected.isEmpty() ? null : selected.get(selected.size() - 1);
		}
	}

	private static boolean same(Object a, Object b) {
		return String.valueOf(a).equals(String.valueOf(b));
	}

	/** Host side: the user selects rows by primary key (the stored key object of each shown row is kept). */
	public void select(Object... pks) {
		clearSelection();
		for (Object pk : pks) {
			DynamicObject row = rows.stream().filter(d -> same(d.getPkValue(), pk)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("row " + pk + " is not shown in " + key));
			current = new ListSelectedRow(row.getPkValue(), row.containsProperty("name") ? host.Host.text(row.get("name")) : null,
					row.containsProperty("number") ? row.getString("number") : null);
			selected.add(current);
		}
	}

	/** Host side: a click or double click on a row selects it and tells the row click listeners. */
	public void fireRowClick(Object pk, boolean dbl) {
		select(pk);
		ListRowClickEvent e = new ListRowClickEvent(this);
		for (ListRowClickListener l : new ArrayList<>(rowListeners)) {
			if (dbl) {
				l.listRowDoubleClick(e);
			} else {
				l.listRowClick(e);
			}
		}
	}
}
