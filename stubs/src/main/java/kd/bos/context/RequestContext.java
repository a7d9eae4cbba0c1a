// Stand-in request context: who is signed in, in which account, tenant and language.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	/**
	 * In this stub one context is shared by every thread, while the platform's RequestContext
	 * holds one per thread.
	 */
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

	private final String traceId = Long.toHexString(kd.bos.id.ID.genLongId());

	public String getTraceId() {
		return traceId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	/** The user's user-centre id: field uid of the user's bos_user row. */
	public String getUid() {
		kd.bos.dataentity.entity.DynamicObject user = host.Store.get("bos_user", currUserId);
		return user == null ? null : user.getString("uid");
	}

	/** The user's open id on the enterprise chat: field openid of the user's bos_user row. */
	public String getUserOpenId() {
		kd.bos.dataentity.entity.DynamicObject user = host.Store.get("bos_user", currUserId);
		return user == null ? null : user.getString("openid");
	}

	/** The address the browser reaches the platform at (setting domain.contextUrl). */
	public String getClientFullContextPath() {
		return kd.bos.url.UrlService.getDomainContextUrl();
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

	/** The tenant's code: the stand-in names a tenant by its id. */
	public String getTenantCode() {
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

	private String client;
	private String loginIP;

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	private Long bizPartnerId;

	/** The business partner the session works for (null when none). */
	public Long getBizPartnerId() {
		return bizPartnerId;
	}

	public void setBizPartnerId(Long bizPartnerId) {
		this.bizPartnerId = bizPartnerId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	private String userType;
	private String globalSessionId;

	/** The user's types, comma separated (Host.login: bos_user.usertype). */
	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	private String loginOrg;

	/** The org number given at sign-in (null: none). */
	public String getLoginOrg() {
		return loginOrg;
	}

	public void setLoginOrg(String loginOrg) {
		this.loginOrg = loginOrg;
	}
}
