// Stand-in language of a request.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US;

	public String getLocale() {
		return name();
	}

	/** The language of the current request. */
	public static Lang get() {
		kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
		return rc == null ? zh_CN : rc.getLang();
	}

	public static Lang from(String name) {
		return valueOf(name);
	}
}
