/*
 * Tests online-user tracking from several sides: login and logout messages published to the base
 * onlineUser queue, the scheduled tasks that count users hourly, daily and at peak and stamp
 * timed-out sessions, and the two forms that list and chart online users. setUp signs in three
 * sessions, two on web and one on mobile, then signs out s3. Most expected counts therefore start
 * from two live sessions and one closed web session. Counts are read from a shared cache region
 * and, through stored, from the per-client number tables.
 */
package kd.bos.smc.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.mq.onlineUser.SessionHistoryDTO;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.user.plugin.OnlineDailyNumSchedule;
import kd.bos.smc.user.plugin.OnlineUserMaxSchedule;
import kd.bos.smc.user.plugin.OnlineUserNumSchedule;
import kd.bos.smc.user.plugin.OnlineUserUtil;
import kd.bos.smc.user.plugin.SessionTimeOutSchedule;

class OnlineUsersTest {
	/**
	 * Cache region whose svc:login:onlineUserNum keys hold live counts per client; the peak test
	 * clears it to force the task onto the tables.
	 */
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
	/**
	 * Today's day key from OnlineUserUtil.getTime, written as datetime into history rows and
	 * online-time rows.
	 */
	private static final long TODAY = OnlineUserUtil.getTime(new Date());

	/** The platform signs a user in: a live session, and the login message with its history row. */
	private static boolean login(String sid, long user, String client) {
		// Login one minute ago and expiry one hour ahead, so the base row counts as a live
		// session.
		Date at = new Date(System.currentTimeMillis() - 60000);
		Store.put("bos_smc_onlineuser_base", "id", sid, "userid", user, "username", "u" + user, "logintime", at,
				"loginip", "127.0.0.1", "client", client, "expiredtime", new Date(System.currentTimeMillis() + 3600000));
		DynamicObject his = BusinessDataServiceHelper.newDynamicObject("bos_smc_onlinesession_his");
		Object[] kv = { "userid", user, "username", "u" + user, "loginip", "127.0.0.1", "client", client, "logintime", at, "sessionid", sid, "datetime", TODAY };
		for (int i = 0; i < kv.length; i += 2) {
			his.set((String) kv[i], kv[i + 1]);
		}
		// Returns whether the consumer accepted the message; a true flag with a history row marks
		// a login.
		return Host.publish("base", "onlineUser", new SessionHistoryDTO(sid, client, true, his));
	}

	private static boolean logout(String sid) {
		Store.delete("bos_smc_onlineuser_base", sid);
		// A logout message carries only the session id; the base row is deleted before it is
		// published.
		return Host.publish("base", "onlineUser", new SessionHistoryDTO(sid, null, false, null));
	}

	private static DynamicObject history(String sid) {
		return Store.find("bos_smc_onlinesession_his", new QFilter("sessionid", "=", sid)).get(0);
	}

	private static int stored(String entity, String client) {
		List<DynamicObject> rows = Store.find(entity, new QFilter("client", "=", client));
		// -1 means no row exists for the client, which keeps it apart from a stored zero.
		return rows.isEmpty() ? -1 : rows.get(0).getInt("online_user_num");
	}

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("bos_user", "id", 2L, "name", "alice");
		Host.login(1L);
		// Each login must be accepted before the logout, or the counts below would not hold.
		assertTrue(login("s1", 2L, "web") && login("s2", 3L, "mobile") && login("s3", 4L, "web"));
		assertTrue(logout("s3"));
	}

	@Test
	void loginsAndLogoutsAreRecorded() {
		assertNull(history("s1").getDate("logouttime"));
		assertNotNull(history("s3").getDate("logouttime"));
		// the open rows (s1 web, s2 mobile) less the web logout
		assertEquals("1", CACHE.get("svc:login:onlineUserNum:any_100"));
		assertEquals("0", CACHE.get("svc:login:onlineUserNum:web_100"));
		assertEquals("1", CACHE.get("svc:login:onlineUserNum:mobile_100"));
		// A message that is not a SessionHistoryDTO and a logout of an unknown session are both
		// rejected.
		assertFalse(Host.publish("base", "onlineUser", "not a session message"));
		assertFalse(logout("unknown"));
	}

	@Test
	void hourlyCountsByClient() {
		Host.runTask(OnlineUserNumSchedule.class, null);
		// open sessions plus the one that ended this hour
		assertEquals(3, stored("bos_smc_onlineuser_number", "any"));
		assertEquals(2, stored("bos_smc_onlineuser_number", "web"));
		// After two more logouts a second run still keeps one row per client (any, web, mobile)
		// instead of adding rows, and mobile still counts s2 as ended this hour.
		logout("s1");
		logout("s2");
		Host.runTask(OnlineUserNumSchedule.class, null);
		assertEquals(3, Store.find("bos_smc_onlineuser_number").size());
		assertEquals(1, stored("bos_smc_onlineuser_number", "mobile"));
	}

	@Test
	void dailyCountKeepsOneRowPerDay() {
		// The second run after another login updates today's single row to four sessions: s1, s2,
		// s3 and s4.
		Host.runTask(OnlineDailyNumSchedule.class, null);
		login("s4", 5L, "mobile");
		Host.runTask(OnlineDailyNumSchedule.class, null);
		List<DynamicObject> rows = Store.find("bos_smc_onlineuser_numday");
		assertEquals(1, rows.size());
		assertEquals(4, rows.get(0).getInt("onlinenumber"));
	}

	@Test
	void hourPeakFromCacheThenFromTable() {
		// With the cache filled, the peak comes from it: any is 1 and no web row is written. After
		// CACHE.clear the peak is taken from the tables: any 2 and web 1.
		Host.runTask(OnlineUserMaxSchedule.class, null);
		assertEquals(1, stored("bos_smc_onlineuser_max", "any"));
		assertEquals(-1, stored("bos_smc_onlineuser_max", "web"));
		CACHE.clear();
		Host.runTask(OnlineUserMaxSchedule.class, null);
		assertEquals(2, stored("bos_smc_onlineuser_max", "any"));
		assertEquals(1, stored("bos_smc_onlineuser_max", "web"));
	}

	@Test
	void timedOutSessionsAreStamped() {
		// Deleting the live row without a logout message leaves s1 open in history; the timeout
		// task stamps it, while s2, which still has its live row, stays open.
		Store.delete("bos_smc_onlineuser_base", "s1");
		Host.runTask(SessionTimeOutSchedule.class, null);
		assertNotNull(history("s1").getDate("logouttime"));
		assertNull(history("s2").getDate("logouttime"));
	}

	@Test
	void onlineUserListRefreshesOnEveryThirdTick() {
		FormView view = Host.open("bos_smc_onlineuser");
		// The list opens with the two live sessions. A new login shows only on every third
		// progress tick, refresh reloads at once, and closing removes the tick counter kept under
		// time in the page cache.
		assertTrue(Host.screen(view).contains("control onlinenumber: {text=2}"), Host.screen(view));
		assertEquals("u2", view.getModel().getValue("username", 0));
		login("s4", 5L, "web");
		Host.progress(view, "progressbarap");
		Host.progress(view, "progressbarap");
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		Host.progress(view, "progressbarap");
		assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
		logout("s4");
		Host.itemClick(view, "refresh");
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		Host.close(view);
		assertNull(view.pageCache.get("time"));
	}

	@Test
	void dashboardTabsChartsAndRanges() {
		Host.runTask(OnlineUserMaxSchedule.class, null);
		// Online time for user 2 today: 2.00 hours over two logins, already logged out.
		Store.put("bos_smc_onlinetime", "userid", 2L, "datetime", TODAY, "onlinetime", new java.math.BigDecimal("2.00"), "logintimes", 2, "islogout", "1");
		FormView view = Host.open("bos_smc_onlineuser_new");
		String screen = Host.screen(view);
		assertTrue(screen.contains("control online_num: {text=2}"), screen);
		assertTrue(screen.matches("(?s).*chart_online_num: .*series=\\['' \\{data=\\[.*=1.*"), screen);
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		// Switching the client radio to mobile limits the list to s2.
		Host.setValue(view, "radiogroup_num", "mobile");
		assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

		Host.selectTab(view, "tabap", "tabpage_noline_time");
		Host.itemClick(view, "baritemap_reflesh");
		screen = Host.screen(view);
		assertTrue(screen.contains("username_time=alice, online_day=1, onlinetime_count=2.00"), screen);
		assertTrue(screen.matches("(?s).*chart_online_time: .*series=\\['' \\{data=\\[2\\].*"), screen);
		assertTrue(screen.contains("success: "), screen);

		// A closed web session with the previous day key, added after the dashboard opened, for
		// the per-day detail checks.
		Store.put("bos_smc_onlinesession_his", "userid", 5L, "client", "web", "sessionid", "old", "datetime", TODAY - 1,
				"logintime", new Date(System.currentTimeMillis() - 26 * 3600000L), "logouttime", new Date(System.currentTimeMillis() - 25 * 3600000L));
		Host.selectTab(view, "tabap", "tabpage_online_detail");
		Host.setValue(view, "radiogroupfield", "4");
		// Option 4 lists all four history rows (s1, s2, s3 and old); clicking today's label
		// narrows the list to today's three.
		assertEquals(4, view.getModel().getEntryRowCount("entryentity11"));
		String label = new SimpleDateFormat("MM-dd").format(new Date());
		Host.chartClick(view, "chart_online_detail", label);
		assertEquals(3, view.getModel().getEntryRowCount("entryentity11"));
		// a past day lists its own session, not today's open ones (no logout time)
		Host.setValue(view, "daterangefield1_startdate", new Date(System.currentTimeMillis() - 3 * 86400000L));
		Host.setValue(view, "daterangefield1_enddate", new Date());
		Host.chartClick(view, "chart_online_detail", new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() - 26 * 3600000L)));
		assertEquals(1, view.getModel().getEntryRowCount("entryentity11"));

		Host.selectTab(view, "tabap", "tabpage_online_max");
		assertTrue(Host.screen(view).contains("hidden: baritemap_exp_detail"));
		// A two-day range gives three daily points: zero for the two earlier days and 1 for today,
		// taken from the peak run at the start.
		Host.setValue(view, "daterangefield_startdate_m", new Date(System.currentTimeMillis() - 2 * 86400000L));
		Host.setValue(view, "daterangefield_enddate_m", new Date());
		screen = Host.screen(view);
		assertTrue(screen.matches("(?s).*chart_online_max: .*series=\\['' \\{data=\\[[^]]*=0, [^]]*=0, " + label + "=1\\].*"), screen);
	}

	@Test
	void onlineTimeLeavesOutEveryGapOfTheDay() {
		long now = System.currentTimeMillis();
		Store.put("bos_user", "id", 6L, "name", "bob");
		Store.put("bos_smc_onlinetime", "userid", 6L, "datetime", TODAY, "islogout", "0", "calculationstart", now - 2 * 3600000L,
				"calculationend", now - 3600000L, "compensatetime", 1800000L);
		Store.put("bos_smc_onlinesession_his", "userid", 6L, "client", "web", "sessionid", "early", "datetime", TODAY, "iscalculation", "0",
				"logintime", new Date(now - 4 * 3600000L), "logouttime", new Date(now - 3 * 3600000L));
		Host.selectTab(Host.open("bos_smc_onlineuser_new"), "tabap", "tabpage_noline_time");
		// The expected 1.50 hours equals the one-hour uncalculated session plus the 1800000 ms
		// compensation.
		assertEquals(new java.math.BigDecimal("1.50"), Store.find("bos_smc_onlinetime", new QFilter("userid", "=", 6L)).get(0).getBigDecimal("onlinetime"));
	}

	@Test
	void customRangeOverAYearIsRefused() {
		FormView view = Host.open("bos_smc_onlineuser_new");
		Host.selectTab(view, "tabap", "tabpage_online_max");
		// A 400-day range is refused with an error, and the end date is cleared.
		Host.setValue(view, "daterangefield_startdate_m", new Date(System.currentTimeMillis() - 400 * 86400000L));
		Host.setValue(view, "daterangefield_enddate_m", new Date());
		assertTrue(Host.screen(view).contains("error: 时间跨度不能超过一年"), Host.screen(view));
		assertNull(view.getModel().getValue("daterangefield_enddate_m"));
	}
}
