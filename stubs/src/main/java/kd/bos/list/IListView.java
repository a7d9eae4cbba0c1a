// Stand-in view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	ListSelectedRowCollection getSelectedRows();

	String getBillFormId();

	void refresh();
}
