// Stand-in user sync with enterprise chat apps: each sync run is recorded in the store (bos_usersync_log).
package kd.bos.sec.user.utils;

import host.Store;

public class UserOperationUtils {
	private static void record(String type) {
		Store.put("bos_usersync_log", "type", type, "time", new java.util.Date());
	}

	public static void synDing() {
		record("ding");
	}

	public static void synDingEmail() {
		record("dingemail");
	}

	public static void synWxqyh() {
		record("wxqyh");
	}
}
