// Stand-in common functions control: marked menus grouped by app; item clicks go to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.CommonFunctionItemClickEvent;
import kd.bos.form.control.events.CommonFunctionItemClickListener;

public class CommonFunctionControl extends Control {
	private final List<CommonFunctionItemClickListener> listeners = new ArrayList<>();

	public void addItemClickListener(CommonFunctionItemClickListener listener) {
		listeners.add(listener);
	}

	/** Host side: a click on an item. */
	public void fireItemClick(Map<String, Object> params) {
		CommonFunctionItemClickEvent e = new CommonFunctionItemClickEvent(this, params);
		new ArrayList<>(listeners).forEach(l -> l.itemClick(e));
	}
}
