/*
 * Tests the message-push API plugins through Host.callApi. setUp seeds two users and marks user 2
 * as online on the web with websocket session s2 on account 100. A valid push for account 100
 * writes one bos_pushmessage row aimed at that session and shows a dialog on the main console
 * until the delete plugin is called with the same msgCode and account. The second test feeds in
 * missing fields, null params, an end time before the send time and a delete without accounts.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mvc.form.FormView;

class MessagePushTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann");
		Store.put("bos_user", "id", 2L, "name", "Bob");
		// Bob is online on the web with one socket
		Store.put("bos_smc_onlineuser_base", "id", "s2", "userid", 2L, "client", "web", "expiredtime", new Date(System.currentTimeMillis() + 60000));
		Store.put("bos_websocket", "wsid", "w2", "sessionid", "s2", "accountid", "100", "userid", "2");
		Host.login(1L);
	}

	/**
	 * Takes alternating keys and values; an odd argument count throws
	 * ArrayIndexOutOfBoundsException when keyValues[i + 1] is read.
	 */
	private static Map<String, Object> push(String... keyValues) {
		Map<String, Object> p = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.put(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	@Test
	void aPushedMessageReachesOnlineUsersAndTheMainPageUntilDeleted() {
		ApiResult r = Host.callApi(MessagePushPlugin.class, push("message", "Upgrade tonight", "title", "Notice", "msgCode", "n1",
				"sendTime", "2026-12-12 10:00:00", "endTime", "2026-12-12 12:00:00", "accountIds", "100"));
		assertTrue(r.getSuccess(), r.getMessage());
		List<DynamicObject> sent = Store.find("bos_pushmessage");
		assertEquals(1, sent.size());
		// The push targets the session id s2, not the user id 2.
		assertEquals("s2", sent.get(0).getString("target"));
		assertTrue(sent.get(0).getString("body").contains("Upgrade tonight"));

		FormView main = Host.open("pc_main_console");
		// The dialog is a child form of the console; findFirst().get() throws
		// NoSuchElementException and fails the test if it is absent.
		FormView dialog = main.children.stream().filter(c -> c.param.getFormId().equals("bos_messagepushlayput")).findFirst().get();
		String screen = Host.screen(dialog);
		assertTrue(screen.contains("Upgrade tonight") && screen.contains("Notice"), screen);
		Host.click(dialog, "closebtn");
		assertTrue(dialog.closed);

		// Deletion is keyed by msgCode and accountIds; a console opened afterwards has no push
		// dialog.
		assertTrue(Host.callApi(MessagePushDeletePlugin.class, push("msgCode", "n1", "accountIds", "100")).getSuccess());
		assertFalse(Host.screen(Host.open("pc_main_console")).contains("bos_messagepushlayput"));
	}

	@Test
	void missingFieldsAndBadTimesAreRefused() {
		ApiResult r = Host.callApi(MessagePushPlugin.class, push("message", "x", "sendTime", "2026-12-12 10:00:00"));
		assertFalse(r.getSuccess());
		// Every missing field goes into one comma-joined message: title, accountIds and endTime,
		// in that order.
		assertEquals("标题不能为空,数据中心参数不能为空,消息失效时间不能为空", r.getMessage());
		assertEquals("参数为空", Host.callApi(MessagePushPlugin.class, null).getMessage());
		// An end time earlier than the send time is refused and no push row is written.
		r = Host.callApi(MessagePushPlugin.class, push("message", "x", "title", "t", "accountIds", "100",
				"sendTime", "2026-12-12 10:00:00", "endTime", "2026-12-12 09:00:00"));
		assertTrue(r.getMessage().startsWith("消息推送失败"), r.getMessage());
		assertTrue(Store.find("bos_pushmessage").isEmpty());
		// Without accountIds the delete plugin fails.
		assertFalse(Host.callApi(MessagePushDeletePlugin.class, push("msgCode", "n1")).getSuccess());
	}
}
