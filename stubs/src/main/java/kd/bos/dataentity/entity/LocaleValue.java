// Stand-in per-language values.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleValue<T> extends LinkedHashMap<String, T> {
	private static final long serialVersionUID = 1L;

	public void setItem(String lang, T value) {
		put(lang, value);
	}
}
