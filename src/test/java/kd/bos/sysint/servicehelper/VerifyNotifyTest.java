package kd.bos.sysint.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mvc.form.FormView;
import kd.bos.util.HttpClientUtils;

class VerifyNotifyTest {
	private Object subject;

	@BeforeEach
	void setUp() {
		Host.reset();
		OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("bos_org", "id", 10L, "ffirmname", "Acme Ltd", "uniformsocialcreditcode", "91310000MA1");
		subject = Store.put("contractsubject", "number", "CS1", "fiorg", 10L, "appid", "fdd-1", "phone", "13800000000",
				"status", "C").getPkValue();
		// Each action gets a freshly opened list with the subject selected, as a user would do it.
		for (String item : new String[] { "applykdappid", "companyregister" }) {
			FormView list = Host.open("contractsubject_list");
			Host.selectRows(list, subject);
			Host.itemClick(list, item);
		}
	}

	/** The company verifies itself on the auth page; the service then posts its notice to the callback. */
	private Map<String, Object> notice(String name, String icCode) throws Exception {
		Map<String, Object> form = new HashMap<>();
		form.put("name", name);
		form.put("icCode", icCode);
		// The authurl is read after registration stored it; the service's answer is the notice it
		// posts.
		return JSON.parseObject(HttpClientUtils.get(Store.get("contractsubject", subject).getString("authurl"), null, form));
	}

	@Test
	void callbackStoresTheVerificationResultOnTheSubject() throws Exception {
		ApiResult r = Host.callApi(VerifyNotifyWebApiPlugin.class, notice("Acme Ltd", "91310000MA1"));
		assertTrue(r.getSuccess(), r.getMessage());
		DynamicObject s = Store.get("contractsubject", subject);
		// A name and code that match the unit's ffirmname and credit code give resultcode "1".
		assertEquals("1", s.getString("resultcode"));
		assertEquals("verified", s.getString("resultdesc"));
	}

	@Test
	void callbackRefusesUnknownAppIdAndForeignSignature() throws Exception {
		Map<String, Object> n = notice("Acme Ltd", "wrong");
		// The other fields stay as the service sent them; only kdAppId points at no subject.
		n.put("kdAppId", "nobody");
		ApiResult r = Host.callApi(VerifyNotifyWebApiPlugin.class, n);
		// The refusal comes with HTTP status 500.
		assertEquals(500, r.getHttpStatus());
		assertTrue(r.getMessage().startsWith("合同主体kdappid不匹配"), r.getMessage());
		n = notice("Acme Ltd", "wrong");
		// A sign built with ECAesCryptUtil under a fixed key that the callback cannot decrypt.
		n.put("sign", ECAesCryptUtil.encrypt("{\"data\":{}}", "0123456789abcdef0123456789abcdef"));
		assertEquals("签名无法解密", Host.callApi(VerifyNotifyWebApiPlugin.class, n).getMessage());
		// A request with no fields at all is not a success.
		assertFalse(Host.callApi(VerifyNotifyWebApiPlugin.class, new HashMap<>()).getSuccess());
	}

	@Test
	void partnerResultGoesToTheCompanyRow() throws Exception {
		Store.put("bd_bizpartner", "id", 20L, "name", "Partner Co", "societycreditcode", "91440000X");
		Object partner = Store.put("companyauth", "contractsub", subject, "bizpartner", 20L, "status", "C").getPkValue();
		FormView list = Host.open("companyauth_list");
		Host.selectRows(list, partner);
		Host.itemClick(list, "bizpartnerregister");
		Map<String, Object> form = new HashMap<>();
		form.put("name", "Partner Co");
		form.put("icCode", "other");
		String url = Store.get("companyauth", partner).getString("authurl");
		// The partner's own authurl with a mismatched icCode gives resultcode "2" on its
		// companyauth row.
		assertTrue(Host.callApi(VerifyNotifyWebApiPlugin.class, JSON.parseObject(HttpClientUtils.get(url, null, form))).getSuccess());
		assertEquals("2", Store.get("companyauth", partner).getString("resultcode"));
		// The subject row keeps an empty resultcode, so the partner's notice did not touch it.
		assertEquals("", Store.get("contractsubject", subject).getString("resultcode"));
	}
}
