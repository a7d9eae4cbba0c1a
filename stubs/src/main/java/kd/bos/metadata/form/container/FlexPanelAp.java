// Stand-in flex panel metadata: its key, layout and items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

public class FlexPanelAp extends kd.bos.metadata.form.ControlAp {
	private final List<Object> items = new ArrayList<>();

	public void setDirection(String direction) {
		props.put("direction", direction);
	}

	public void setJustifyContent(String justify) {
		props.put("justifycontent", justify);
	}

	public void setAlignItems(String align) {
		props.put("alignitems", align);
	}

	public void setAlignContent(String align) {
		props.put("aligncontent", align);
	}

	public void setOverflow(String overflow) {
		props.put("overflow", overflow);
	}

	/** The panel with its items as the client gets them. */
	@Override
	public java.util.Map<String, Object> createControl() {
		java.util.Map<String, Object> c = super.createControl();
		List<Object> shown = new ArrayList<>();
		for (Object i : items) {
			shown.add(i instanceof kd.bos.metadata.form.ControlAp ? ((kd.bos.metadata.form.ControlAp) i).createControl()
					: i instanceof kd.bos.metadata.form.control.VectorAp ? ((kd.bos.metadata.form.control.VectorAp) i).createControl() : i);
		}
		c.put("items", shown);
		return c;
	}

	public List<Object> getItems() {
		return items;
	}
}
