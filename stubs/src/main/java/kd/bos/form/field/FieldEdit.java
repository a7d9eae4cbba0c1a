// Stand-in field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	public void setFieldKey(String fieldKey) {
		state.put("field", fieldKey);
	}

	public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
		state.put("caption", caption.getLocaleValue());
	}
}
