// Stand-in language of a request.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US;

	public String getLocale() {
		return name();
	}

	public static Lang from(String name) {
		return valueOf(name);
	}
}
