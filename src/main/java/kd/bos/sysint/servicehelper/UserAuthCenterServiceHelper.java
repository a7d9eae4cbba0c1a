/*
 * Calls a user centre over HTTP GET. getUserCenterAccessToken signs a request for an access token,
 * and getAuthCodeInfo presents that token to obtain an authorization code. Both delegate to get,
 * which joins host and path with exactly one slash, sends a form-urlencoded content type and
 * parses the reply with fastjson into a map. Any exception, including a parse failure, is logged
 * and turned into an empty immutable map. Callers must therefore tolerate missing keys and must
 * not write into the returned map.
 */
package kd.bos.sysint.servicehelper;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SHAUtils;
import kd.bos.util.HttpClientUtils;

/**
 * 用户中心接口：获取access_token、用access_token换取授权码。host为用户中心地址；失败时返回空Map。
 */
public class UserAuthCenterServiceHelper {
    private static final String CLIENT_ID = "client_id";
    private static final String METHOD = "sha1";
    private static Log logger = LogFactory.getLog(UserAuthCenterServiceHelper.class);

    private UserAuthCenterServiceHelper() {
    }

    /**
     * 返回 {errcode, description_cn, data:{access_token, expires_in}}，签名为 clientId+secret+uid+prodInstCode+timestamp 的sha
     */
    public static Map<String, Object> getUserCenterAccessToken(String clientId, String secret, String uid,
        String prodInstCode, String host) {
        // The timestamp is computed once and reused both as a field and inside the signature
        // input, so the two always carry the same value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, Object> body = new HashMap<>(8);
        body.put(CLIENT_ID, clientId);
        body.put("uid", uid);
        body.put("prod_inst_code", prodInstCode);
        body.put("timestamp", timestamp);
        body.put("method", METHOD);
        // The signature input is the plain concatenation with no separators. For example, client
        // id c1, secret s, uid u, prodInstCode p and timestamp 123 give "c1sup123". The secret
        // itself is never put in the body; only its contribution to the hash is sent.
        body.put("signiture", SHAUtils.sha(clientId + secret + uid + prodInstCode + timestamp));
        return get(host, "clouderp/access_token", body);
    }

    /**
     * 返回 {errcode, data:{auth_code}}
     */
    public static Map<String, Object> getAuthCodeInfo(String token, String host, String clientId, String uid) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("access_token", token);
        body.put(CLIENT_ID, clientId);
        body.put("uid", uid);
        return get(host, "clouderp/auth_code", body);
    }

    private static Map<String, Object> get(String host, String path, Map<String, Object> body) {
        // Adds a slash only when the host lacks one. For example, hosts "h" and "h/" both produce
        // "h/clouderp/auth_code".
        String url = host.endsWith("/") ? host + path : host + '/' + path;
        Map<String, String> header = new HashMap<>(2);
        header.put("Content-Type", "application/x-www-form-urlencoded");
        try {
            return JSON.parseObject(HttpClientUtils.get(url, header, body));
        } catch (Exception e) {
            logger.error("UserAuthCenterServiceHelper--" + path, e);
            // Collections.emptyMap is immutable, so a caller that puts into the result after a
            // failure gets UnsupportedOperationException.
            return Collections.emptyMap();
        }
    }
}
