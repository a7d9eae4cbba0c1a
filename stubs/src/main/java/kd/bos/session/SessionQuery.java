// Stand-in session query: the live sessions in store entity bos_smc_onlineuser_base (id = global session id; one database for every account).
package kd.bos.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SessionQuery {
	/** The live sessions of web client users. */
	public static List<SessionInfo> getWebUserSessions(String accountId) {
		List<SessionInfo> out = new ArrayList<>();
		for (DynamicObject s : Store.find("bos_smc_onlineuser_base", new QFilter[] { new QFilter("client", "=", "web"),
				new QFilter("expiredtime", ">", new Date()) }, "logintime")) {
			SessionInfo info = new SessionInfo();
			info.setUserId(s.getString("userid"));
			info.setGloableSessionId(s.getString("id"));
			out.add(info);
		}
		return out;
	}

	/** The live sessions (any client), each as a map of the asked fields (store field names, e.g. "userId"). */
	public static List<java.util.Map<String, String>> getAllSessions(String accountId, String[] fields) {
		List<java.util.Map<String, String>> out = new ArrayList<>();
		for (DynamicObject s : Store.find("bos_smc_onlineuser_base", new QFilter[] { new QFilter("expiredtime", ">", new Date()) }, "logintime")) {
			java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
			for (String f : fields) {
				row.put(f, s.getString(f));
			}
			out.add(row);
		}
		return out;
	}
}
