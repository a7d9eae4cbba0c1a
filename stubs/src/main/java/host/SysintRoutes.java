// Stand-in outside services of the integration area: e-signature (ids, keys, registrations, seals, SMS), knowledge search, user centre tokens.
package host;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers the e-signature, knowledge and user-centre routes from in-memory maps kept in
 * OutsideServer.data, so merchants, companies, seals, messages, knowledge entries, clients and
 * tokens last only until OutsideServer.reset. apply gives a merchant its kdAppId and key; the
 * signed routes then need that kdAppId and a bizContent that decrypts with the key to JSON holding
 * nonce and data. Tokens answer expires_in 7200 but are never expired or removed here.
 */
public class SysintRoutes {
	/** Settings: e-signature base URL, knowledge service base URL (the user centre is base + "/usercenter/"). */
	public static final String ESIGN = "ec.server.url", KNOWLEDGE = "knowledge.server.url";

	public static void register() {
		OutsideServer.setting(ESIGN, "/esign");
		OutsideServer.setting(KNOWLEDGE, "/knowledge");
		OutsideServer.register("/esign/merchant/apply", SysintRoutes::apply);
		OutsideServer.register("/esign/company/register", r -> signed(r, SysintRoutes::companyRegister));
		OutsideServer.register("/esign/seal/upload", r -> signed(r, SysintRoutes::uploadSeal));
		OutsideServer.register("/esign/message/send", r -> signed(r, SysintRoutes::sendMessage));
		OutsideServer.register("/esign/auth", SysintRoutes::auth);
		OutsideServer.register("/knowledge/entry", r -> {
			OutsideServer.data("knowledge").put(UUID.randomUUID().toString(), r.json());
			return "{}";
		});
		OutsideServer.register("/knowledge/search", r -> search(r.json(), false));
		OutsideServer.register("/knowledge/special", r -> search(r.json(), true));
		OutsideServer.register("/usercenter/client", r -> {
			OutsideServer.data("userclients").put(r.param("client_id"), r.param("client_secret"));
			return "{}";
		});
		OutsideServer.register("/usercenter/clouderp/access_token", SysintRoutes::accessToken);
		OutsideServer.register("/usercenter/clouderp/auth_code", SysintRoutes::authCode);
	}

	interface Signed {
		JSONObject answer(String kdAppId, Map<String, Object> merchant, JSONObject data, OutsideServer.Request r);
	}

	private static Map<String, Object> map(String name, String key) {
		return (Map<String, Object>) OutsideServer.data(name).computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>());
	}

	private static String reply(Object code, String msg, Object data) {
		JSONObject o = new JSONObject(true);
		o.put("code", code);
		o.put("msg", msg);
		o.put("data", data);
		return o.toJSONString();
	}

	/** A merchant applies with its company name: allots a kdAppId and a key (uuid); a name is taken once. */
	private static String apply(OutsideServer.Request r) {
		String name = r.param("name");
		if (name == null || name.isBlank()) {
			return reply(102, "name is required", null);
		}
		for (Object m : OutsideServer.data("merchants").values()) {
			if (name.equals(((Map<?, ?>) m).get("name"))) {
				return reply(103, "name already taken", null);
			}
		}
		String kdAppId = "app" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		String key = UUID.randomUUID().toString().replace("-", "");
		Map<String, Object> merchant = map("merchants", kdAppId);
		merchant.put("name", name);
		merchant.put("key", key);
		JSONObject data = new JSONObject(true);
		data.put("kdAppId", kdAppId);
		data.put("uuid", key);
		return reply(0, "success", data);
	}

	/** Checks the kdAppId and decrypts bizContent with its key ({nonce, version, data}), then answers. */
	private static String signed(OutsideServer.Request r, Signed then) {
		String kdAppId = r.param("kdAppId");
		Map<String, Object> merchant = kdAppId == null ? null : (Map<String, Object>) OutsideServer.data("merchants").get(kdAppId);
		if (merchant == null) {
			return reply(101, "unknown kdAppId", null);
		}
		JSONObject biz;
		try {
			biz = JSON.parseObject(decrypt((String) merchant.get("key"), URLDecoder.decode(r.param("bizContent"), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return reply(100, "bizContent does not decrypt", null);
		}
		if (biz.getString("nonce") == null || !(biz.get("data") instanceof JSONObject)) {
			return reply(100, "bizContent lacks nonce or data", null);
		}
		JSONObject answer = then.answer(kdAppId, merchant, biz.getJSONObject("data"), r);
		return answer.toJSONString();
	}

	private static JSONObject result(Object code, String msg, Object data) {
		return JSON.parseObject(reply(code, msg, data));
	}

	private static JSONObject companyRegister(String kdAppId, Map<String, Object> merchant, JSONObject d, OutsideServer.Request r) {
		if (d.getString("appId") == null || d.getString("appId").isBlank()) {
			return result(101, "appId is required", null);
		}
		for (String f : new String[] { "name", "icCode", "verifyNotifyUrl" }) {
			if (d.getString(f) == null || d.getString(f).isBlank()) {
				return result(102, f + " is required", null);
			}
		}
		String userId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		Map<String, Object> company = map("companies", userId);
		company.putAll(d);
		company.put("kdAppId", kdAppId);
		JSONObject data = new JSONObject(true);
		data.put("userId", userId);
		data.put("url", OutsideServer.start() + "/esign/auth?userId=" + userId);
		return result(0, "success", data);
	}

	/** The page a company opens to verify itself: answers the notice the service then sends to verifyNotifyUrl ({kdAppId, sign}). */
	private static String auth(OutsideServer.Request r) {
		Map<String, Object> company = (Map<String, Object>) OutsideServer.data("companies").get(String.valueOf(r.param("userId")));
		if (company == null) {
			throw new OutsideServer.Failure(404, "unknown userId");
		}
		String kdAppId = (String) company.get("kdAppId");
		Map<String, Object> merchant = (Map<String, Object>) OutsideServer.data("merchants").get(kdAppId);
		boolean named = String.valueOf(company.get("name")).equals(r.param("name")) && String.valueOf(company.get("icCode")).equals(r.param("icCode"));
		JSONObject data = new JSONObject(true);
		data.put("userId", r.param("userId"));
		data.put("resultCode", named ? "1" : "2");
		data.put("resultDesc", named ? "verified" : "name or credit code does not match");
		JSONObject notice = new JSONObject(true);
		notice.put("code", 200);
		notice.put("message", "success");
		notice.put("data", data);
		JSONObject post = new JSONObject(true);
		post.put("kdAppId", kdAppId);
		post.put("sign", encrypt((String) merchant.get("key"), notice.toJSONString()));
		return post.toJSONString();
	}

	private static JSONObject uploadSeal(String kdAppId, Map<String, Object> merchant, JSONObject d, OutsideServer.Request r) {
		if (!OutsideServer.data("companies").containsKey(String.valueOf(d.getString("userId")))) {
			return result(102, "company not registered", null);
		}
		String old = d.getString("signatureid");
		if (old != null && !OutsideServer.data("seals").containsKey(old)) {
			return result(1044, "seal not found", old);
		}
		String seal = r.param("seal");
		if (seal == null || seal.isBlank()) {
			return result(1044, "seal image missing", d.getString("userId"));
		}
		if (old != null) {
			OutsideServer.data("seals").remove(old);
		}
		String signatureId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		Map<String, Object> s = map("seals", signatureId);
		s.put("userId", d.getString("userId"));
		s.put("seal", seal);
		JSONObject data = new JSONObject(true);
		data.put("signatureId", signatureId);
		return result(0, "success", data);
	}

	private static JSONObject sendMessage(String kdAppId, Map<String, Object> merchant, JSONObject d, OutsideServer.Request r) {
		String to = d.getString("mobile") != null ? d.getString("mobile") : d.getString("userId");
		if (to == null || d.getString("url") == null) {
			return result(102, "mobile and url are required", null);
		}
		// The message is only recorded, under the mobile or else the userId and keyed by
		// System.nanoTime(); no SMS is sent.
		map("sms", to).put(String.valueOf(System.nanoTime()), d.getString("message") + " " + d.getString("url"));
		return result(0, "success", null);
	}

	/** The stored knowledge entries that match the request's restricted fields, type, labels and text, one page of them. */
	private static String search(JSONObject q, boolean special) {
		List<String> restrict = Arrays.asList(String.valueOf(q.getString("restrictIn")).split(","));
		JSONObject answer = new JSONObject(true);
		if (restrict.contains("module") && (q.getString("module") == null || q.getString("module").isEmpty())) {
			answer.put("errcode", "1");
			answer.put("description", "module is required");
			answer.put("moreUrl", "");
			return answer.toJSONString();
		}
		List<JSONObject> hits = new ArrayList<>();
		for (Object o : OutsideServer.data("knowledge").values()) {
			JSONObject e = (JSONObject) o;
			boolean match = true;
			for (String f : new String[] { "domain", "module", "bizentity" }) {
				match &= !restrict.contains(f) || String.valueOf(q.getString(f)).equals(e.getString(f));
			}
			String type = q.getString("type");
			match &= type == null || type.isEmpty() || Arrays.asList(type.split(",")).contains(e.getString("entity-type"));
			String label = q.getString("label");
			if (label != null && !label.isEmpty()) {
				JSONArray labels = e.getJSONArray("labels");
				match &= labels != null && new HashSet<>(labels.toJavaList(String.class)).containsAll(Arrays.asList(label.split(",")));
			}
			String text = q.getString("content");
			match &= text == null || text.isEmpty() || String.valueOf(e.getString("title")).contains(text)
					|| String.valueOf(e.getString("content")).contains(text);
			if (match) {
				JSONObject hit = (JSONObject) e.clone();
				if (!q.getBooleanValue("allowHtml") && hit.getString("content") != null) {
					hit.put("content", hit.getString("content").replaceAll("<[^>]*>", ""));
				}
				hits.add(hit);
			}
		}
		hits.sort((a, b) -> String.valueOf(a.getString("createdAt")).compareTo(String.valueOf(b.getString("createdAt"))) * -1);
		int size = Math.max(1, q.getIntValue("pageSize"));
		int from = Math.min(hits.size(), (Math.max(1, q.getIntValue("page")) - 1) * size);
		JSONArray content = new JSONArray(new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + size))));
		if (special) {
			JSONObject data = new JSONObject(true);
			data.put("content", content);
			answer.put("errorCode", 0);
			answer.put("data", data);
			return answer.toJSONString();
		}
		answer.put("errcode", "0");
		answer.put("description", "");
		answer.put("totalPages", (hits.size() + size - 1) / size);
		answer.put("moreUrl", hits.size() > size ? OutsideServer.start() + "/knowledge/more" : "");
		answer.put("content", content);
		return answer.toJSONString();
	}

	/** Issues an access token to a registered client whose signature (SHAUtils.sha, SHA-1, of clientId, secret, uid, prodInstCode, timestamp) checks. */
	private static String accessToken(OutsideServer.Request r) {
		String clientId = r.param("client_id");
		Object secret = clientId == null ? null : OutsideServer.data("userclients").get(clientId);
		JSONObject answer = new JSONObject(true);
		String expected = secret == null ? null : kd.bos.login.utils.SHAUtils.sha(clientId + secret + r.param("uid") + r.param("prod_inst_code") + r.param("timestamp"));
		if (expected == null || !expected.equals(r.param("signiture"))) {
			answer.put("errcode", 40001);
			answer.put("description_cn", "client or signature invalid");
			return answer.toJSONString();
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		map("usertokens", token).put("uid", String.valueOf(r.param("uid")));
		map("usertokens", token).put("client_id", clientId);
		JSONObject data = new JSONObject(true);
		data.put("access_token", token);
		data.put("expires_in", 7200);
		answer.put("errcode", 0);
		answer.put("description_cn", "");
		answer.put("data", data);
		return answer.toJSONString();
	}

	/** An auth code for the uid the access token was issued to. */
	private static String authCode(OutsideServer.Request r) {
		Map<?, ?> token = (Map<?, ?>) OutsideServer.data("usertokens").get(String.valueOf(r.param("access_token")));
		JSONObject answer = new JSONObject(true);
		if (token == null || !token.get("uid").equals(String.valueOf(r.param("uid"))) || !token.get("client_id").equals(r.param("client_id"))) {
			answer.put("errcode", 40003);
			answer.put("description_cn", "access token invalid");
			return answer.toJSONString();
		}
		JSONObject data = new JSONObject(true);
		data.put("auth_code", UUID.randomUUID().toString().replace("-", ""));
		answer.put("errcode", 0);
		answer.put("data", data);
		return answer.toJSONString();
	}

	/** AES (ECB, PKCS5) with the key's UTF-8 bytes, Base64 text: the scheme of the service's SDK. */
	static String encrypt(String key, String text) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String key, String base64) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}
}
