/*
 * Each thread gets its own instance on its first get(); url params set there stay with that thread
 * until overwritten.
 */
package kd.bos.portal.plugin.yzj;

/**
 * 企业聊天应用上下文：当前线程打开企业聊天应用时带的url参数
 */
public class YZJContext {

	private static final ThreadLocal<YZJContext> CONTEXT = ThreadLocal.withInitial(YZJContext::new);

	private String urlParams;

	public static YZJContext get() {
		return CONTEXT.get();
	}

	public String getUrlParams() {
		return urlParams;
	}

	public void setUrlParams(String urlParams) {
		this.urlParams = urlParams;
	}
}
