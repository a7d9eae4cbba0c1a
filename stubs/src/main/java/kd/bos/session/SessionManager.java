// Stand-in session values: a change to the signed-in session (language, business partner) takes effect in its context.
package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class SessionManager {
	public static void editSessionValue(String sessionId, String key, String value) {
		RequestContext rc = RequestContext.get();
		for (kd.bos.dataentity.entity.DynamicObject row : host.Store.find("bos_sessionvalue", new kd.bos.orm.query.QFilter("sessionid", "=", sessionId), new kd.bos.orm.query.QFilter("key", "=", key))) {
			host.Store.delete("bos_sessionvalue", row.getPkValue());
		}
		if (rc == null || !sessionId.equals(rc.getGlobalSessionId())) {
			return;
		}
		host.Store.put("bos_sessionvalue", "sessionid", sessionId, "key", key, "value", value);
		if ("language".equals(key)) {
			rc.setLang(Lang.valueOf(value));
		} else if ("bizPartnerId".equals(key)) {
			rc.setBizPartnerId(Long.valueOf(value));
		}
	}

	/** A value kept in a session (editSessionValue), null when none. */
	public static String getAttributeFromSession(String sessionId, String key) {
		for (kd.bos.dataentity.entity.DynamicObject row : host.Store.find("bos_sessionvalue", new kd.bos.orm.query.QFilter("sessionid", "=", sessionId), new kd.bos.orm.query.QFilter("key", "=", key))) {
			return row.getString("value");
		}
		return null;
	}

	/** Sets the login org number of the signed-in session ("" clears it). */
	public static void editLoginOrgSession(String orgNumber) {
		RequestContext rc = RequestContext.get();
		if (rc != null) {
			rc.setLoginOrg(orgNumber);
		}
	}
}
