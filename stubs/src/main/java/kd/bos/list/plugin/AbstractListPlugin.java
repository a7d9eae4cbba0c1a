// Stand-in base of list plug-ins: list events (setFilter, beforeShowBill, filter panel F7) and the selected rows.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	}

	public ListSelectedRowCollection getSelectedRows() {
		return ((IListView) getView()).getSelectedRows();
	}
}
