/*
 * Data holder only: each getter returns what its setter stored, and every field stays null until
 * set.
 */
package kd.bos.portal.model;

/**
 * One login-page configuration row of t_bas_login_config: key, value, sync flag and language.
 */
public class BasLoginConfigParam {
	private Long id;
	private String key;
	private String value;
	/**
	 * Kept as text rather than a boolean, so the flag is whatever string the caller writes;
	 * nothing here parses it.
	 */
	private String isSynCommon;
	private String localeid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getIsSynCommon() {
		return isSynCommon;
	}

	public void setIsSynCommon(String isSynCommon) {
		this.isSynCommon = isSynCommon;
	}

	public String getLocaleid() {
		return localeid;
	}

	public void setLocaleid(String localeid) {
		this.localeid = localeid;
	}
}
