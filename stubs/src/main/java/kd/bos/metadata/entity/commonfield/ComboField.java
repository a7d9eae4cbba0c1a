// Stand-in combo field metadata: its items.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {
	public void setEnableNull(boolean enableNull) {
		props.put("enablenull", enableNull);
	}

	public void setMustInput(boolean mustInput) {
		props.put("mustinput", mustInput);
	}

	public void setItems(List<ComboItem> items) {
		props.put("items", items.toString());
	}
}
