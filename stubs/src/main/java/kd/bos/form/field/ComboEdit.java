// Stand-in combo field: the items offered.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	public void setComboItems(List<ComboItem> items) {
		state.put("items", new ArrayList<>(items));
	}
}
