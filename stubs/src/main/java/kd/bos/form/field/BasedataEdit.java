// Stand-in basedata field: its F7 button opens a lookup list of the referenced entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	/** Host side: tells the listeners before the F7 list opens. */
	public void fireBeforeF7Select(BeforeF7SelectEvent e) {
		for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
			l.beforeF7Select(e);
		}
	}
}
