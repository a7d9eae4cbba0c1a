// Stand-in account lookup: the data centre accounts kept in store entity dc_account (accountid, tenantid, accountname, usersourcetypes).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;

public class AccountUtils {
	/** Every stored account. */
	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> out = new ArrayList<>();
		for (DynamicObject a : Store.find("dc_account", new QFilter[0], null)) {
			out.add(new Account(a.getString("accountid"), a.getString("tenantid")));
		}
		return out;
	}

	/** The stored account with this id, or null. */
	public static Account getAccountById(String accountId) {
		List<DynamicObject> rows = Store.find("dc_account", new QFilter("accountid", "=", accountId));
		return rows.isEmpty() ? null : named(rows.get(0));
	}

	/** The stored accounts of a tenant. */
	public static List<Account> getAllAccounts(String tenantId) {
		List<Account> out = new ArrayList<>();
		for (DynamicObject a : Store.find("dc_account", new QFilter("tenantid", "=", tenantId))) {
			out.add(named(a));
		}
		return out;
	}

	/** An account with its name and user source types (dc_account: accountname, usersourcetypes "[1,2]"). */
	private static Account named(DynamicObject a) {
		Account account = new Account(a.getString("accountid"), a.getString("tenantid"));
		account.setAccountName(a.getString("accountname"));
		account.setUserSourceTypeOutput(a.getString("usersourcetypes"));
		return account;
	}

	/** The account with this id: the stored one, else one of the given tenant. */
	public static Account getCorrectAccount(String accountId, String tenantId) {
		List<DynamicObject> rows = Store.find("dc_account", new QFilter("accountid", "=", accountId));
		return rows.isEmpty() ? new Account(accountId, tenantId) : new Account(accountId, rows.get(0).getString("tenantid"));
	}
}
