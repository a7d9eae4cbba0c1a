// Stand-in thread request context set-up: a context of the given tenant and account until closed, then the previous one.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
	private final String tenantId;
	private final String accountId;

	public RequestContextInfo(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	public AutoCloseable setupThreadRequestContext() {
		RequestContext previous = RequestContext.get();
		RequestContext rc = new RequestContext();
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		RequestContext.set(rc);
		return () -> RequestContext.set(previous);
	}
}
