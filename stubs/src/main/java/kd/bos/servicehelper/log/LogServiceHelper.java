// Stand-in operation log: keeps each entry in store entity bos_applog.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
	public static void addLog(AppLogInfo info) {
		host.Store.put("bos_applog", "user", info.getUserID(), "org", info.getOrgID(), "bizapp", info.getBizAppID(), "bizobj",
				info.getBizObjID(), "optime", info.getOpTime(), "clienttype", info.getClientType(), "clientip", info.getClientIP(),
				"opname", info.getOpName(), "opdescription", info.getOpDescription());
	}
}
