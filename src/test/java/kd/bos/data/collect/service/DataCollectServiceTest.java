/*
 * Checks how DataCollectServiceHelper delivers data-collect events at the moment they are added.
 * With a view, the events go to the page id of its root page; without one, they go to a web socket
 * of the current tenant. Pushed messages are read back from bos_pushmessage and parsed. Every
 * added event is also expected in t_bas_data_collect_temp at GROUPID 0, so pushing at add time
 * does not mark rows as sent. Setup links app app1 to cloud c1, so a pushed row must report
 * cloud_id hrcloud.
 */
package kd.bos.data.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class DataCollectServiceTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "hrcloud");
		Store.put("bos_devportal_bizapp", "id", "app1", "number", "hrapp", "bizcloud", "c1");
		Host.login(1L);
	}

	/**
	 * Builds count events for one project, all on app1 and form1. The store id is derived from the
	 * project, e.g. "store-p1"; the event name and custom data differ by index.
	 */
	static List<DataCollect> events(String project, int count) {
		List<DataCollect> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			DataCollect dc = new DataCollect();
			dc.setAppId("app1");
			dc.setFormId("form1");
			dc.setProjectId(project);
			dc.setStoreId("store-" + project);
			dc.setEventName("open" + i);
			dc.setCreatTime(new Date());
			dc.setCusData(Map.of("k", "v" + i));
			list.add(dc);
		}
		return list;
	}

	static List<JSONObject> pushed(String target) {
		return Store.find("bos_pushmessage", new QFilter("target", "=", target)).stream()
				.map(m -> JSON.parseObject(m.getString("body"))).collect(Collectors.toList());
	}

	/**
	 * Batch sizes of the given messages, sorted so the assertions do not depend on push order.
	 */
	static List<Integer> sizes(List<JSONObject> msgs) {
		return msgs.stream().map(m -> m.getJSONObject("params").getJSONArray("data").size()).sorted().collect(Collectors.toList());
	}

	/**
	 * Counts saved rows still at GROUPID 0.
	 */
	static long savedUnsent() {
		return DB.query(DBRoute.basedata, "select count(*) from t_bas_data_collect_temp where GROUPID = 0", rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	@Test
	void eventsOfAViewArePushedToItsRootPageAndSaved() {
		FormView main = Host.open("pc_main_console");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_voc_evaluationtip");
		// Shows a child form from the main console; the events are added against that child, so
		// the test can check that the push targets the root page rather than the child.
		main.showForm(p);
		List<DataCollect> list = events("p1", 45);
		list.addAll(events("p2", 1));
		DataCollectServiceHelper.addBatchData(list, Host.lastChild(main));

		List<JSONObject> msgs = pushed(main.getPageId());
		// Same split as the scan: p2's one event alone, and p1's 45 in batches of 20, 20 and 5.
		assertEquals(List.of(1, 5, 20, 20), sizes(msgs));
		JSONObject m = msgs.get(0);
		assertEquals("sendKDBussinessData", m.getString("action"));
		JSONObject row = m.getJSONObject("params").getJSONArray("data").getJSONObject(0);
		assertEquals(1L, row.getLongValue("uid"));
		assertEquals("tenant", row.getString("tenant_id"));
		assertEquals("hrcloud", row.getString("cloud_id"));
		assertEquals("app1", row.getString("app_id"));
		// Only the prefix of event_id is checked.
		assertTrue(row.getString("event_id").startsWith("cluster1"));
		// Each message names its project and a store, and the store must be the one events() built
		// from that project.
		assertEquals("store-" + m.getJSONObject("params").getString("project"), m.getJSONObject("params").getString("store"));
		assertEquals(46, savedUnsent());
	}

	@Test
	void withoutAViewOneOfTheTenantsSocketsGetsThem() {
		Store.put("bos_websocket", "wsid", "ws-1", "tenantid", "tenant");
		// A socket of another tenant must receive nothing.
		Store.put("bos_websocket", "wsid", "ws-x", "tenantid", "other");
		DataCollectServiceHelper.addData(events("p1", 1).get(0), null);
		assertEquals(1, pushed("ws-1").size());
		assertEquals(0, pushed("ws-x").size());
		assertEquals(1, savedUnsent());
		// an event without a project is sent as well
		DataCollectServiceHelper.addData(events(null, 1).get(0), null);
		assertEquals(2, pushed("ws-1").size());
	}

	@Test
	void projectsAreGroupedWithinEachPageOf200() {
		// 190 + 20 = 210 events span two pages of 200. Page one holds 190 p1 events, giving ten
		// batches (nine of 20 and one of 10), plus the first 10 p2 events as one batch. Page two
		// holds the other 10 p2 events, so there are 12 messages and p2 goes out as 10 and 10.
		List<DataCollect> list = events("p1", 190);
		list.addAll(events("p2", 20));
		Store.put("bos_websocket", "wsid", "ws-1", "tenantid", "tenant");
		DataCollectServiceHelper.addBatchData(list, null);
		List<JSONObject> msgs = pushed("ws-1");
		assertEquals(12, msgs.size());
		List<Integer> p2 = msgs.stream().filter(m -> "p2".equals(m.getJSONObject("params").getString("project")))
				.map(m -> m.getJSONObject("params").getJSONArray("data").size()).collect(Collectors.toList());
		assertEquals(List.of(10, 10), p2);
		assertEquals(210, savedUnsent());
	}

	@Test
	void consumerAcknowledgesMessagesThatAreNoList() {
		// A payload that is not a list is still acknowledged, so publish returns true, and nothing
		// is saved.
		assertTrue(Host.publish("base", "data_c_service", "not a list"));
		assertEquals(0, savedUnsent());
	}
}
