/*
 * Tests subscription cards whose messages come over HTTP from the OutsideServer that setUp starts,
 * with its base URL kept in base. setUp logs in admin user 1 and opens a home page holding a
 * workflow card through HomeCardsTest.home. Each full test posts data to the server, adds a card
 * through the add-card wizard, selects a subscription in the config form, ends editing, then reads
 * the card and clicks its first row. The last test opens the chat config directly without an
 * openId and returns to the wizard.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.util.HttpClientUtils;

/** Subscription cards whose content comes over HTTP: user-centre subscriptions (and enterprise-chat public accounts). */
class SubscriptionCardsTest {
	private String base;
	private FormView home;

	/**
	 * Posts the map as a JSON body with a JSON content type to base plus path; any exception goes
	 * up to the test.
	 */
	private void post(String path, Map<String, Object> json) throws Exception {
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json");
		HttpClientUtils.postjson(base + path, header, JSON.toJSONString(json));
	}

	/**
	 * Takes alternating key/value pairs; a non-String key fails the cast.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@BeforeEach
	void setUp() {
		Host.reset();
		base = OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", "admin", "enable", true, "usertype", "1", "uid", "u-1");
		// Only the user is set on the admin row, with no admin type.
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
		home = HomeCardsTest.home("bos_card_workflow", "{\"cardType\":\"bos_card_workflow\",\"wf_status\":\"1\"}", new LocaleString("zh_CN", "Flow"));
	}

	/** The wizard at a card type (steps back from the first type), added. */
	private FormView addFromWizard(int stepsBack) {
		// addCard with an empty layout opens the wizard as the last child; each btn_prev moves
		// back one card type, and baritem_add opens that type's config form as the new last child
		// (1 step reaches the user-centre config, 5 the chat config).
		Map<String, Object> params = new HashMap<>();
		params.put("layout", "[]");
		Host.itemClick(home, "gridcontainerap", "addCard", params);
		FormView wizard = Host.lastChild(home);
		for (int i = 0; i < stepsBack; i++) {
			Host.click(wizard, "btn_prev");
		}
		Host.click(wizard, "baritem_add");
		return Host.lastChild(home);
	}

	private FormView finishEditing(String formId) {
		// editEnd with an empty layout and isSetDefault false asks for confirmation; after Yes the
		// saved card is looked up by form id.
		Map<String, Object> end = new HashMap<>();
		end.put("layout", "[]");
		end.put("isSetDefault", false);
		Host.itemClick(home, "gridcontainerap", "editEnd", end);
		Host.confirm(home, MessageBoxResult.Yes);
		return HomeCardsTest.card(home, formId);
	}

	@Test
	void userCentreSubscriptionShowsTheLatestMessagesAndOpensOne() throws Exception {
		// These properties match the client credentials registered on the server on the next
		// lines.
		System.setProperty("clientId", "cards-cid");
		System.setProperty("clientSecret", "secret");
		System.setProperty("prodinstcode", "inst1");
		Map<String, Object> client = map("client_id", "cards-cid", "client_secret", "secret");
		HttpClientUtils.post(base + "/usercenter/client", new HashMap<>(), client);
		// Of the two configs published, only Courses, with card type index_courses, is listed in
		// the config form.
		post("/usercenter/clouduser/publish", map("type", "config", "id", 5, "name", "Courses", "card_type", "index_courses"));
		post("/usercenter/clouduser/publish", map("type", "config", "id", 6, "name", "Ads", "card_type", "index_ads"));
		// Two courses with URLs; the card lists the newer one first, so row 0 opens the newer
		// course's URL.
		post("/usercenter/clouduser/publish", map("type", "course", "title", "Old course", "sendTime", "2026-01-01 10:00:00", "url", map("value", "http://c/1")));
		post("/usercenter/clouduser/publish", map("type", "course", "title", "New course", "sendTime", "2026-02-01 10:00:00", "url", map("value", "http://c/2")));
		FormView config = addFromWizard(1);
		assertEquals("bos_card_usercenterconfig", config.param.getFormId());
		String screen = Host.screen(config);
		assertTrue(screen.contains("entry entryentity (1 rows)") && screen.contains("pubname=Courses, pucardtype=index_courses"), screen);
		Host.click(config, "btn_ok");
		// OK with no selected row shows a warning and keeps the form open.
		assertTrue(Host.screen(config).contains("请至少选择一个订阅号") && !config.closed, Host.screen(config));
		((kd.bos.form.control.EntryGrid) config.getControl("entryentity")).selectRows(0);
		Host.click(config, "btn_ok");
		FormView card = finishEditing("bos_card_usercenter");
		assertEquals("bos_card_usercenter", card.param.getFormId());
		screen = Host.screen(card);
		assertTrue(screen.contains("title: {text=Courses}") && screen.indexOf("New course") < screen.indexOf("Old course")
				&& screen.contains("control lbtap: {data="), screen);
		Map<String, Object> row = new HashMap<>();
		row.put("rowKey", 0);
		Host.itemClick(card, "lbtap", "lbtap", row);
		assertTrue(Host.screen(card).contains("action openUrl: http://c/2"), Host.screen(card));
	}

	@Test
	void enterpriseChatSubscriptionShowsThePublicAccountsMessages() throws Exception {
		// User 1 is put again with openid o-1, so only p1's subscription is listed, not p2's,
		// which belongs to o-2.
		Store.put("bos_user", "id", 1L, "name", "admin", "enable", true, "usertype", "1", "openid", "o-1");
		// The chat config points at the server's /yzj path, with app credentials that the next
		// post registers.
		Store.put("yzj_config", "enable", true, "url", base + "/yzj", "appid", "app1", "secret", "s1");
		post("/yzj/app", map("appId", "app1", "secret", "s1"));
		post("/yzj/pub/subscribe", map("openId", "o-1", "pubid", "p1", "pubname", "News", "photourl", "/n.png"));
		post("/yzj/pub/subscribe", map("openId", "o-2", "pubid", "p2", "pubname", "Other", "photourl", "/o.png"));
		// Two type 5 messages for p1, each with one attach URL; the newer one is listed first and
		// row 0 opens its URL.
		post("/yzj/pub/send", map("pubid", "p1", "msgType", "5", "content", "Old news", "sendTime", "2026-01-01 09:00:00",
				"param", map("attach", java.util.Arrays.asList(map("value", "http://n/1")))));
		post("/yzj/pub/send", map("pubid", "p1", "msgType", "5", "content", "Fresh news", "sendTime", "2026-03-01 09:00:00",
				"param", map("attach", java.util.Arrays.asList(map("value", "http://n/2")))));
		FormView config = addFromWizard(5);
		assertEquals("bos_card_yzjconifg", config.param.getFormId());
		String screen = Host.screen(config);
		assertTrue(screen.contains("entry entryentity (1 rows)") && screen.contains("pubid=p1, pubname=News"), screen);
		((kd.bos.form.control.EntryGrid) config.getControl("entryentity")).selectRows(0);
		Host.click(config, "btn_ok");
		FormView card = finishEditing("bos_card_yzj_subscribe");
		assertEquals("bos_card_yzj_subscribe", card.param.getFormId());
		screen = Host.screen(card);
		assertTrue(screen.contains("title: {text=News}") && screen.indexOf("Fresh news") < screen.indexOf("Old news"), screen);
		Map<String, Object> row = new HashMap<>();
		row.put("rowKey", 0);
		Host.itemClick(card, "lbtap", "lbtap", row);
		assertTrue(Host.screen(card).contains("action openUrl: http://n/2"), Host.screen(card));
	}

	@Test
	void chatConfigNeedsTheUsersOpenIdAndGoesBackToTheWizard() {
		FormView config = Host.open("bos_card_yzjconifg");
		// With no openId the config shows an error, and btn_pre returns event_rtn_addcard=4 to the
		// wizard.
		assertTrue(Host.screen(config).contains("openId为空"), Host.screen(config));
		Host.click(config, "btn_pre");
		assertTrue(Host.screen(config).contains("returned: {event_rtn_addcard=4}"), Host.screen(config));
	}
}
