// Stand-in metadata of a tile panel: builds its run-time control and what the browser gets to create it (with that control's tiles).
package kd.bos.ext.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.ext.form.control.TilePanel;

public class TilePanelAp {
	private String key;
	private TilePanel control;

	public void setKey(String key) {
		this.key = key;
	}

	public TilePanel buildRuntimeControl() {
		control = new TilePanel();
		control.setKey(key);
		return control;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("key", key);
		m.put("type", "tilepanel");
		if (control != null) {
			m.putAll(control.getState());
		}
		return m;
	}
}
