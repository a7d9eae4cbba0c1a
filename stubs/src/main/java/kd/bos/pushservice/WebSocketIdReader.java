// Stand-in web socket registry: the open web sockets kept in store entity bos_websocket (wsid, sessionid, accountid, tenantid, userid).
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class WebSocketIdReader {
	/** The web sockets of the current tenant. */
	public static List<String> getWebSocketIdsTen() {
		return ids("wsid", new QFilter("tenantid", "=", RequestContext.get().getTenantId()));
	}

	/** The web sockets (root pages) of one session. */
	public static List<String> getWebSocketIds(String accountId, String globalSessionId) {
		return ids("wsid", new QFilter("accountid", "=", accountId), new QFilter("sessionid", "=", globalSessionId));
	}

	/** The sessions in which a user has web sockets open. */
	public static String[] getWSSessionIdByUser(String accountId, String userId) {
		return ids("sessionid", new QFilter("accountid", "=", accountId), new QFilter("userid", "=", userId)).toArray(new String[0]);
	}

	private static List<String> ids(String field, QFilter... filters) {
		Set<String> out = new LinkedHashSet<>();
		for (DynamicObject ws : Store.find("bos_websocket", filters)) {
			out.add(ws.getString(field));
		}
		return new ArrayList<>(out);
	}
}
