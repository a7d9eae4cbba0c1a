// Stand-in metadata of a common functions control: what the browser gets to create it.
package kd.bos.ext.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFunctionControlAp {
	private String key;
	private LocaleString name;

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("key", key);
		m.put("type", "commonfunction");
		m.put("name", name == null ? null : name.getLocaleValue());
		return m;
	}
}
