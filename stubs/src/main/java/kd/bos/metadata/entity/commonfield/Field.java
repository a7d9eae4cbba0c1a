// Stand-in field metadata built at run time: key, name and default value.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
	protected final Map<String, Object> props = new LinkedHashMap<>();

	public void setKey(String key) {
		props.put("key", key);
	}

	public void setId(String id) {
		props.put("id", id);
	}

	public void setName(LocaleString name) {
		props.put("name", name.getLocaleValue());
	}

	public void setDefValue(Object defValue) {
		props.put("defvalue", defValue);
	}

	/** The field as the client gets it. */
	public Map<String, Object> createField() {
		Map<String, Object> f = new LinkedHashMap<>(props);
		f.put("type", getClass().getSimpleName());
		return f;
	}
}
