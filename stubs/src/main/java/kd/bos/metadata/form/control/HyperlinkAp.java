// Stand-in hyperlink metadata: builds the runtime metadata of a link control.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class HyperlinkAp {
	private String key;
	private String id;
	private LocaleString name;
	private String linkUrl;

	public void setKey(String key) {
		this.key = key;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("type", "hyperlink");
		meta.put("key", key);
		meta.put("id", id);
		meta.put("name", name == null ? null : name.getLocaleValue());
		meta.put("url", linkUrl);
		return meta;
	}
}
