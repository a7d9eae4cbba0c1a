// Stand-in show helper: makes the show parameter of a lookup (F7) list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_listf7");
		p.setBillFormId(formId);
		p.setMultiSelect(isMultiSelect);
		p.setLookUp(true);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}

	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, Boolean isShowApproved) {
		return createShowListForm(formId, isMultiSelect);
	}
}
