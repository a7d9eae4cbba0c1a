// Stand-in control metadata built at run time: a key and its display properties; createControl() gives what the client gets.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
	protected final Map<String, Object> props = new LinkedHashMap<>();
	private String key;
	private Style style;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(LocaleString name) {
		props.put("name", name == null ? null : name.getLocaleValue());
	}

	public void setWidth(LocaleString width) {
		props.put("width", width.getLocaleValue());
	}

	public void setHeight(LocaleString height) {
		props.put("height", height.getLocaleValue());
	}

	public void setClickable(boolean clickable) {
		props.put("clickable", clickable);
	}

	public void setGrow(int grow) {
		props.put("grow", grow);
	}

	public void setShrink(int shrink) {
		props.put("shrink", shrink);
	}

	public void setIndex(int index) {
		props.put("index", index);
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	/** The control as the client gets it: type, key, properties (and style). */
	public Map<String, Object> createControl() {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
		c.put("key", key);
		c.putAll(props);
		if (style != null) {
			c.put("style", style.toString());
		}
		return c;
	}
}
