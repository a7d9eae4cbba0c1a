// Stand-in database route: every route reaches the one stand-in database.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute basedata = new DBRoute("basedata");
	public static final DBRoute meta = new DBRoute("meta");

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
