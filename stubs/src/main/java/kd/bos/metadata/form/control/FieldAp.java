// Stand-in field metadata built at run time: its display properties and field.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
	public void setId(String id) {
		props.put("id", id);
	}

	public void setFontSize(int size) {
		props.put("fontsize", size);
	}

	public void setFireUpdEvt(boolean fire) {
		props.put("fireupdevt", fire);
	}

	public void setShowTitle(boolean show) {
		props.put("showtitle", show);
	}

	public void setFieldStyle(int style) {
		props.put("fieldstyle", style);
	}

	public void setComboShowStyle(int style) {
		props.put("comboshowstyle", style);
	}

	public void setField(Field field) {
		props.put("field", field.createField());
	}
}
