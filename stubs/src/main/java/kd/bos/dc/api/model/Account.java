// Stand-in data centre account: its account id and tenant.
package kd.bos.dc.api.model;

public class Account {
	private final String accountId;
	private final String tenantId;

	public Account(String accountId, String tenantId) {
		this.accountId = accountId;
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	private String accountName;
	private String userSourceTypeOutput;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/** The user source types the account offers at sign-in, as "[1,2]". */
	public String getUserSourceTypeOutput() {
		return userSourceTypeOutput;
	}

	public void setUserSourceTypeOutput(String userSourceTypeOutput) {
		this.userSourceTypeOutput = userSourceTypeOutput;
	}
}
