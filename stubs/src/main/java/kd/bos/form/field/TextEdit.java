// Stand-in text field: its button clicks go to the button click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
	public void addButtonClickListener(ClickListener listener) {
		addClickListener(listener);
	}
}
