// Stand-in sign-in parameters: an account's common parameters are the store's bos_commonparameter rows (accountid, key, value).
package kd.bos.login.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;

public class ParametersUtils {
	public static Map<String, Object> getCommonParameters(Account account) {
		Map<String, Object> out = new LinkedHashMap<>();
		if (account != null) {
			Store.find("bos_commonparameter", new QFilter("accountid", "=", account.getAccountId())).forEach(r -> out.put(r.getString("key"), r.get("value")));
		}
		return out;
	}
}
