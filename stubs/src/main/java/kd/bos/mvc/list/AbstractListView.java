// Stand-in base of list views: a form view with a list's selection.
package kd.bos.mvc.list;

import host.FormDef;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {
	protected AbstractListView(FormDef def, FormShowParameter param) {
		super(def, param);
	}
}
