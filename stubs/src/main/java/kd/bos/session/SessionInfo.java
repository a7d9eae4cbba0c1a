// Stand-in session information: who is signed in, from where, with which client.
package kd.bos.session;

public class SessionInfo {
	private String userId;
	private String userName;
	private String loginTime;
	private String loginIP;
	private String client;
	private String orgId;
	private String uid;
	private String gloableSessionId;

	public String getUid() {
		return uid;
	}

	public String getGloableSessionId() {
		return gloableSessionId;
	}

	public void setGloableSessionId(String gloableSessionId) {
		this.gloableSessionId = gloableSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** "yyyy-MM-dd HH:mm:ss" */
	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
