// Stand-in list plug-in interface (list events: see the list form stand-ins).
package kd.bos.list.plugin;

import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
	default void setFilter(kd.bos.form.events.SetFilterEvent e) {
	}

	default void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
	}

	default void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
	}

	default void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
	}
}
