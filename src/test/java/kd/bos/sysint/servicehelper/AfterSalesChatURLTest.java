/*
 * Checks the after-sales chat link web API. setUp starts the outside server, keeps its user-centre
 * base URL for call to pass as "url", signs in a user with uid u-100 and stores the afterSaleUrl
 * parameter. When the client is first registered at the user centre, the link starts with that URL
 * and kduid and carries a 32-hex-digit authcode. Without that registration the API answers with a
 * tip that the user has no user-centre right.
 */
package kd.bos.sysint.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.entity.api.ApiResult;
import kd.bos.license.NextCloud;
import kd.bos.util.HttpClientUtils;

class AfterSalesChatURLTest {
	private String userCenter;

	@BeforeEach
	void setUp() {
		Host.reset();
		// The trailing slash matters: the first test appends "client" to reach the user centre's
		// client endpoint.
		userCenter = OutsideServer.start() + "/usercenter/";
		Store.put("bos_user", "id", 1L, "name", "admin", "uid", "u-100");
		Host.login(1L);
		Store.put("bos_defaultparameter", "key", "afterSaleUrl", "paramtype", "1", "value", "https://im.example/chat");
	}

	private ApiResult call() {
		Map<String, Object> params = new HashMap<>();
		params.put("url", userCenter);
		return Host.callApi(AfterSalesChatURLWebApiPlugin.class, params);
	}

	@Test
	void linkCarriesTheUserCentreAuthCode() throws Exception {
		Map<String, Object> client = new HashMap<>();
		client.put("client_id", NextCloud.CLIENT_ID);
		client.put("client_secret", NextCloud.CLIENT_SECRET);
		// Registers the client id and secret the API uses, which the authcode depends on.
		HttpClientUtils.post(userCenter + "client", null, client);
		ApiResult r = call();
		assertTrue(r.getSuccess(), r.getMessage());
		String link = ((Map<?, ?>) r.getData()).get("ladingURL").toString();
		assertTrue(link.startsWith("https://im.example/chat?kduid=u-100&") && link.matches(".*authcode=[0-9a-f]{32}.*"), link);
	}

	@Test
	void unknownClientHasNoUserCentreRight() {
		ApiResult r = call();
		assertEquals("用户没有用户中心的使用权限！", r.getMessage());
	}
}
