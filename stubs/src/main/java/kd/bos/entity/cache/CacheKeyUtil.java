// Stand-in cache key helper: the signed-in account.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
	public static String getAcctId() {
		RequestContext rc = RequestContext.get();
		return rc == null ? null : rc.getAccountId();
	}
}
