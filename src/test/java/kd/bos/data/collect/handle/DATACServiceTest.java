/*
 * Exercises the scan that takes saved data-collect events from t_bas_data_collect_temp and pushes
 * them to the account's web sessions. Events are first saved through
 * DataCollectServiceHelper.addData, which leaves their GROUPID at 0. The scan pushes them and
 * stamps each sent row with a nonzero group id, so groups() serves both to wait for the scan and
 * to verify it. Setup gives user 1 one web session, sess-1, expiring an hour after setup, and
 * account 100 under tenant "tenant"; a later test reads these back from a saved row.
 */
package kd.bos.data.collect.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

class DATACServiceTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("dc_account", "accountid", "100", "tenantid", "tenant");
		Store.put("bos_smc_onlineuser_base", "id", "sess-1", "userid", 1L, "client", "web", "logintime", new Date(),
				"expiredtime", new Date(System.currentTimeMillis() + 3600000));
		Host.login(1L);
	}

	/**
	 * Saves count identical click events for one project with no view; the rows stay at GROUPID 0
	 * until a scan sends them.
	 */
	static void collect(String project, int count) {
		for (int i = 0; i < count; i++) {
			DataCollect dc = new DataCollect();
			dc.setProjectId(project);
			dc.setEventName("click");
			dc.setCreatTime(new Date());
			DataCollectServiceHelper.addData(dc, null);
		}
	}

	/**
	 * Returns the params object of each push message addressed to sess-1; each carries a data
	 * array and the groupid it was sent under.
	 */
	static List<JSONObject> pushed() {
		return Store.find("bos_pushmessage", new QFilter("target", "=", "sess-1")).stream()
				.map(m -> JSON.parseObject(m.getString("body")).getJSONObject("params")).collect(Collectors.toList());
	}

	/**
	 * Lists the GROUPID of every saved row in ascending order, one entry per row, so a group id
	 * repeats once for each row in that group.
	 */
	static List<Long> groups() {
		return DB.query(DBRoute.basedata, "select GROUPID from t_bas_data_collect_temp order by GROUPID", rs -> {
			List<Long> out = new java.util.ArrayList<>();
			while (rs.next()) {
				out.add(rs.getLong(1));
			}
			return out;
		});
	}

	@Test
	void startedScanPushesSavedEventsToWebSessionsAndMarksThemSent() throws InterruptedException {
		collect("p1", 45);
		collect("p2", 1);
		// Starts the host's scheduled work instead of running the task directly, so the loop below
		// polls up to 100 times at 100 ms each, about 10 s, until no row is left at group 0.
		Host.start();
		for (int i = 0; i < 100 && groups().contains(0L); i++) {
			Thread.sleep(100);
		}
		List<JSONObject> msgs = pushed();
		// 46 events give batch sizes 1, 5, 20, 20: p2's single event goes alone and p1's 45 split
		// into batches of at most 20, so 20 + 20 + 5 = 45.
		assertEquals(List.of(1, 5, 20, 20), msgs.stream().map(m -> m.getJSONArray("data").size()).sorted().collect(Collectors.toList()));
		for (JSONObject m : msgs) {
			long groupId = m.getLongValue("groupid");
			// Each push's batch size must equal the number of rows stamped with its groupid, so
			// every sent row belongs to exactly one pushed batch.
			assertEquals(m.getJSONArray("data").size(), groups().stream().filter(g -> g == groupId).count());
		}
	}

	@Test
	void withNothingUnsentTheSentRowsArePushedAgainUnderTheirGroup() {
		collect("p1", 2);
		// The first run pushes the two unsent rows and stamps their group; the second finds
		// nothing at group 0 and must push the already-sent rows again under the same groupid.
		new DATACService.ScanDataCollectTask().run();
		new DATACService.ScanDataCollectTask().run();
		List<JSONObject> msgs = pushed();
		assertEquals(2, msgs.size());
		assertEquals(msgs.get(0).getLongValue("groupid"), msgs.get(1).getLongValue("groupid"));
		assertEquals(2, msgs.get(1).getJSONArray("data").size());
		assertEquals(1L, msgs.get(1).getJSONArray("data").getJSONObject(0).getLongValue("uid"));
		// The time field is read as epoch milliseconds and must be within a minute of now.
		assertTrue(System.currentTimeMillis() - msgs.get(1).getJSONArray("data").getJSONObject(0).getLongValue("time") < 60000);
		// Only the first row is read; it must carry user 1, account 100 and tenant "tenant" from
		// setup.
		assertEquals("1 100 tenant", DB.query(DBRoute.basedata, "select userid, accountid, tenantid from t_bas_data_collect_temp",
				rs -> rs.next() ? rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) : null));
	}

	@Test
	void accountsWithoutWebSessionsAreSkipped() {
		// Replacing the web session with a mobile one leaves the account with no web client, so
		// the scan must push nothing and leave the row at group 0.
		Store.delete("bos_smc_onlineuser_base", "sess-1");
		Store.put("bos_smc_onlineuser_base", "id", "sess-2", "userid", 1L, "client", "mobile", "logintime", new Date(),
				"expiredtime", new Date(System.currentTimeMillis() + 3600000));
		collect("p1", 1);
		new DATACService.ScanDataCollectTask().run();
		assertEquals(0, Store.find("bos_pushmessage").size());
		assertEquals(List.of(0L), groups());
	}

	@Test
	void rowsOlderThanThreeDaysArePurgedOnlyFrom0101To0119() {
		// A four-day-old row already stamped with group 7 is the purge candidate.
		DB.update(DBRoute.basedata, "insert into t_bas_data_collect_temp (id, createtime, GROUPID, PROJECTID) values (?, ?, ?, ?)",
				new Object[] { 1L, LocalDateTime.now().minusDays(4), 7L, "p1" });
		collect("p1", 1);
		LocalDateTime now = LocalDateTime.now();
		// Encodes the clock as hhmm, e.g. 01:05 gives 105; a purge is expected only when this lies
		// strictly between 100 and 120, that is from 01:01 to 01:19.
		int time = now.getHour() * 100 + now.getMinute();
		new DATACService.ScanDataCollectTask().run();
		// Inside that window the old row is deleted and one row remains; outside it, both rows
		// remain. In either case the new row has been sent and is off group 0.
		assertEquals(time > 100 && time < 120 ? 1 : 2, groups().size());
		assertTrue(!groups().contains(0L));
	}
}
