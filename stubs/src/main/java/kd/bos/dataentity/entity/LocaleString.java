// Stand-in multi-language text: values by language, read in the current language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public LocaleString(String lang, String value) {
		put(lang, value);
	}

	public void setItem(String lang, String value) {
		put(lang, value);
	}

	public static LocaleString fromMap(Map<?, ?> map) {
		LocaleString s = new LocaleString();
		map.forEach((k, v) -> s.put(String.valueOf(k), v == null ? null : v.toString()));
		return s;
	}

	static String lang() {
		RequestContext rc = RequestContext.get();
		return rc == null ? "zh_CN" : rc.getLang().toString();
	}

	public String getLocaleValue() {
		String v = get(lang());
		if (v == null) {
			v = get("zh_CN");
		}
		if (v == null && !isEmpty()) {
			v = values().iterator().next();
		}
		return v;
	}

	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	public void setLocaleValue(String value) {
		put(lang(), value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
