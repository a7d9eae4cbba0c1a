/*
 * Checks the user-centre helpers against the HTTP server that OutsideServer starts: the cards, the
 * activity push and the operations-portal login each use the logged-in user's client credentials
 * and identity. The test fills the server through its own endpoints with post before each call.
 * Every assertion therefore depends on that order: the client is registered first, then
 * publications are made, then the phone is registered.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.util.HttpClientUtils;

class UserCenterCardUtilTest {
	/**
	 * Builds a form body from alternating key and value arguments, so kv needs an even length; an
	 * odd count throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static void post(String url, Object... kv) throws Exception {
		Map<String, Object> body = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			body.put((String) kv[i], kv[i + 1]);
		}
		HttpClientUtils.post(url, new HashMap<>(), body);
	}

	@Test
	void userCentreCardsAndTheOperationsPortalAreReachedWithTheUsersTokens() throws Exception {
		Host.reset();
		String base = OutsideServer.start();
		System.setProperty("clientId", "cid");
		System.setProperty("clientSecret", "secret");
		System.setProperty(UserCenterCardUtil.PRODINSTCODE, "inst1");
		Store.put("bos_user", "id", 1L, "name", "Ann", "uid", "u-1", "phone", "138");
		Host.login(1L);
		// Registers the same id and secret that were set as system properties above, so the
		// helpers' later requests match a known client.
		post(base + "/usercenter/client", "client_id", "cid", "client_secret", "secret");
		post(base + "/usercenter/clouduser/publish", "type", "config", "title", "Welcome");
		post(base + "/usercenter/clouduser/publish", "type", "config", "title", "Not yours", "uid", "u-2");

		// Two config items are published, but one carries another uid (u-2, not the user's u-1),
		// so a single card is expected.
		List<?> cards = (List<?>) UserCenterCardUtil.getUserCenterCardInfo().get("data");
		assertEquals(1, cards.size());
		assertTrue(cards.get(0).toString().contains("Welcome"));
		assertEquals(0, ((List<?>) ((Map<?, ?>) UserCenterCardUtil.getUsercenterMsgList("index_courses").get("data")).get("list")).size());

		// Before any activity is published the push writes no bos_pushmessage row; after one is
		// published it writes a row aimed at root1 whose body holds the title.
		PortalMessageUtils.showActivityMessageAsync("root1", "gl");
		assertTrue(Store.find("bos_pushmessage").isEmpty());
		post(base + "/usercenter/clouduser/publish", "type", "activity", "title", "Spring sale");
		PortalMessageUtils.showActivityMessageAsync("root1", "gl");
		assertEquals("root1", Store.find("bos_pushmessage").get(0).getString("target"));
		assertTrue(Store.find("bos_pushmessage").get(0).getString("body").contains("Spring sale"));

		// Until the user's phone 138 is registered with instance inst1, the auth call returns
		// error 1001; afterwards it returns SUCCESS with a token.
		assertEquals(1001, CloudLadderSkipUtils.cloudLadderAuth().get("error"));
		post(base + "/ops/boss/open/register", "phone", "138", "prodInstCode", "inst1");
		Map<String, Object> auth = CloudLadderSkipUtils.cloudLadderAuth();
		assertEquals("SUCCESS", auth.get("msg"));
		assertNotNull(auth.get("token"));
		assertEquals(base + "/ops/", CloudLadderSkipUtils.getOPSUrl());
	}
}
