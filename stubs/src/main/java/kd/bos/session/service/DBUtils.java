// Stand-in account database helper: runs SQL on the stand-in database (one for every account); column names as given.
package kd.bos.session.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;

public class DBUtils {
	public static String getColumn(String name) {
		return name;
	}

	public static String getNonNullString(String s) {
		return s == null ? "" : s;
	}

	public static boolean execute(Account account, DBRoute route, String sql, Object[] params) {
		return DB.execute(route, sql, params);
	}

	public static Object query(Account account, DBRoute route, String sql, Object[] params, ResultSetHandler<?> handler) {
		return DB.query(route, sql, params, handler);
	}
}
