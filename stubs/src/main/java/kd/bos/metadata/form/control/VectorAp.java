// Stand-in vector icon metadata.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.Style;

public class VectorAp {
	private final java.util.Map<String, Object> props = new java.util.LinkedHashMap<>();

	public void setId(String id) {
		props.put("id", id);
	}

	public void setKey(String key) {
		props.put("key", key);
	}

	public void setName(LocaleString name) {
		props.put("name", name);
	}

	public void setCtlTips(Tips tips) {
		props.put("tips", tips);
	}

	public void setWidth(LocaleString width) {
		props.put("width", width);
	}

	public void setHeight(LocaleString height) {
		props.put("height", height);
	}

	public void setFontSize(int fontSize) {
		props.put("fontsize", fontSize);
	}

	public void setfontClass(String fontClass) {
		props.put("fontclass", fontClass);
	}

	public void setBackColor(String backColor) {
		props.put("backcolor", backColor);
	}

	public void setStyle(Style style) {
		props.put("style", style);
	}

	public Style getStyle() {
		return (Style) props.get("style");
	}

	public String getKey() {
		return (String) props.get("key");
	}

	public void setForeColor(String color) {
		props.put("forecolor", color);
	}

	public void setAlignSelf(String align) {
		props.put("alignself", align);
	}

	/** The vector as the client gets it. */
	public java.util.Map<String, Object> createControl() {
		java.util.Map<String, Object> c = new java.util.LinkedHashMap<>(props);
		c.put("type", "Vector");
		if (c.get("name") instanceof LocaleString) {
			c.put("name", ((LocaleString) c.get("name")).getLocaleValue());
		}
		if (c.get("style") != null) {
			c.put("style", c.get("style").toString());
		}
		return c;
	}
}
