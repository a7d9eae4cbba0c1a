// Stand-in enterprise-chat sign-in helper: no account is a special edition and single sign-on refuses.
package kd.bos.login.yunzhijia;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;

public class YZJSpecialUtils {
	public static boolean isYZJSpecialVersion(Account account) {
		return false;
	}

	public static String getSSOToken(Account account, Map<String, Object> params) {
		throw new KDException("single sign-on with the enterprise chat is not enabled for account " + (account == null ? null : account.getAccountId()));
	}

	public static String getSSOToken(Account account, String openId) {
		throw new KDException("single sign-on with the enterprise chat is not enabled for account " + (account == null ? null : account.getAccountId()));
	}

	/** The enterprise chat's message page of an account: none (no account is a special edition). */
	public static String getYZJMessageUrl(Account account) {
		return null;
	}
}
