// Stand-in enterprise chat configuration: enabled, server address, app id and secret.
package kd.bos.yzj.model;

public class YzjConfig {
	private final boolean enable;

	public YzjConfig(boolean enable) {
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}

	private String url;
	private String appId;
	private String secret;

	public YzjConfig(boolean enable, String url, String appId, String secret) {
		this(enable);
		this.url = url;
		this.appId = appId;
		this.secret = secret;
	}

	/** The enterprise chat server's address. */
	public String getUrl() {
		return url;
	}

	public String getAppId() {
		return appId;
	}

	public String getSecret() {
		return secret;
	}
}
