// Stand-in login/logout message: the session id, its client type and, on login, the session history row to record.
package kd.bos.login.mq.onlineUser;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class SessionHistoryDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String sessionId;
	private final boolean login;
	private final transient DynamicObject sessionInfo;
	private String type;

	/** A login (with the bos_smc_onlinesession_his row) or, with login false, a logout. */
	public SessionHistoryDTO(String sessionId, String type, boolean login, DynamicObject sessionInfo) {
		this.sessionId = sessionId;
		this.type = type;
		this.login = login;
		this.sessionInfo = sessionInfo;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isLogin() {
		return login;
	}

	public boolean isLogout() {
		return !login;
	}

	public DynamicObject getSessionInfo() {
		return sessionInfo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return (login ? "login " : "logout ") + sessionId + " " + type;
	}
}
