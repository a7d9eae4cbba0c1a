// Stand-in mobile form view: a form view (definition key mobile=true) that asks the client for its time zone.
package kd.bos.mvc.form;

import host.FormDef;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
	public MobileFormView(FormDef def, FormShowParameter param) {
		super(def, param);
	}

	@Override
	public void timeZoneLocate() {
		actions.add("timeZoneLocate: " + getPageId());
	}
}
