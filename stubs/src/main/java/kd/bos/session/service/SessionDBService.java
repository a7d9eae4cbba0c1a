// Stand-in session database: the live (unexpired) sessions kept in the store as bos_smc_onlineuser_base.
package kd.bos.session.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionInfo;

public class SessionDBService {
	public static List<SessionInfo> getAllSessions() {
		List<SessionInfo> out = new ArrayList<>();
		for (DynamicObject s : Store.find("bos_smc_onlineuser_base", new QFilter[] { new QFilter("expiredtime", ">", new Date()) }, "logintime")) {
			SessionInfo info = new SessionInfo();
			info.setUserId(s.getString("userid"));
			info.setUserName(s.getString("username"));
			info.setLoginTime(s.getDate("logintime") == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(s.getDate("logintime")));
			info.setLoginIP(s.getString("loginip"));
			info.setClient(s.getString("client"));
			info.setOrgId(s.getString("orgid"));
			out.add(info);
		}
		return out;
	}
}
