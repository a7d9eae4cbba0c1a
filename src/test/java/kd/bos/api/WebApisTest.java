/*
 * Exercises two web APIs through the in-memory host. Setup stores user 1 with a localized name and
 * a picture, a date-format row for that user and account 100, then logs in as user 1. The
 * date-format test reads the stored pattern back and checks that a blank id is refused. The SSO
 * test shows that the call succeeds without a token when SSO is off for the account. It also shows
 * that the API writes the user's profile into the parameter map it was given.
 */
package kd.bos.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.api.ApiResult;

class WebApisTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", new OrmLocaleValue("admin"), "picturefield", "img/a.png");
		Store.put("inte_userformat", "user", 1L, "dateformat", "yyyy/MM/dd");
		Store.put("dc_account", "accountid", "100", "tenantid", "tenant");
		Host.login(1L);
	}

	@Test
	void userDateFormat() {
		Map<String, Object> params = new HashMap<>();
		// An Integer 1 matches the user stored under Long 1L, so the API does not require the same
		// numeric type.
		params.put("userId", 1);
		assertEquals("yyyy/MM/dd", Host.callApi(UserTimeFormatApi.class, params).getData());
		// A whitespace-only id counts as missing and produces the fill-in message.
		params.put("userId", " ");
		ApiResult r = Host.callApi(UserTimeFormatApi.class, params);
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage().endsWith("请填写用户id"), r.getMessage());
	}

	@Test
	void ssoTokenSendsTheUsersProfileAndReportsTheRefusal() {
		Map<String, Object> params = new HashMap<>();
		ApiResult r = Host.callApi(SSOTokenWebApiPlugin.class, params);
		assertTrue(r.getSuccess());
		Map<?, ?> data = (Map<?, ?>) r.getData();
		assertNull(data.get("ssoToken"));
		assertTrue(String.valueOf(data.get("msg")).contains("not enabled for account 100"), String.valueOf(data));
		// Read from params after the call: the API added these entries to the caller's map, with
		// the user id and account id as strings.
		assertEquals("1", params.get("thridUid"));
		assertEquals("admin", params.get("name"));
		assertEquals("100", params.get("thridCorpId"));
	}
}
