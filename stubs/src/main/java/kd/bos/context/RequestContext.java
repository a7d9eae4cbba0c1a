// Stand-in request context: who is signed in, in which account, tenant and language.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static volatile RequestContext current;

	private long currUserId;
	private String accountId;
	private String tenantId;
	private Lang lang = Lang.zh_CN;
	private String userName;
	private long orgId;

	public static RequestContext get() {
		return current;
	}

	public static RequestContext getOrCreate() {
		if (current == null) {
			current = new RequestContext();
		}
		return current;
	}

	/** Host side: sets the signed-in user. */
	public static void set(RequestContext rc) {
		current = rc;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
