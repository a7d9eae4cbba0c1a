// Stand-in show parameter of a list form: the entity listed, single or multiple selection, lookup (F7) mode, filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean multiSelect;
	private boolean lookUp;
	private Object selectedRow;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private String f7Field;
	private boolean f7Filter;

	public ListShowParameter() {
		setFormId("bos_list");
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public Object getSelectedRow() {
		return selectedRow;
	}

	private Object[] selectedRows;

	public Object[] getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(Object[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	public void setSelectedRow(Object selectedRow) {
		this.selectedRow = selectedRow;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	/** Host side: the field of the parent view that an F7 pick fills (with f7Filter: a filter-panel field). */
	public String getF7Field() {
		return f7Field;
	}

	public boolean isF7Filter() {
		return f7Filter;
	}

	public void setF7Field(String f7Field, boolean f7Filter) {
		this.f7Field = f7Field;
		this.f7Filter = f7Filter;
	}
}
