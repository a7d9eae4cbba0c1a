/*
 * Gets a per-user access token from the user-center service and uses it to request card data:
 * config, courses, knowledge and activities. Client id, secret and host come from system
 * properties, falling back to NextCloud constants. They are kept in static fields and re-read at
 * the start of getUserCenterCardInfo and getUsercenterMsgList. Token responses are cached per
 * clientId-plus-uid key across three concurrent maps. HTTP and parse errors are logged, not
 * thrown, and callers get an empty or null map instead.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SHAUtils;
import kd.bos.util.HttpClientUtils;

/**
 * 调用用户中心身份认证、知识卡片、课程卡片、活动卡片接口
 */
public class UserCenterCardUtil {

    public static final String PRODINSTCODE = "prodinstcode";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String CATEGORY_CODE = "category_code";
    public static final String VISIT_SOURCE = "visit_source";
    public static final String CLIENT_ID = "client_id";
    public static final String INST_CODE = "inst_code";

    private static Log logger = LogFactory.getLog(UserCenterCardUtil.class);
    private static final String method = "sha1";
    private static final String categoryCode = "C05";
    private static final String visitSource = "QD017";
    private static final String searchScope = "searchScope";
    private static final String allowHtml = "true";
    private static final String seriesCode = "";
    private static final int isActivityCard = 1;
    private static final String status = "doing";
    /**
     * Full parsed token response, keyed by clientId + uid.
     */
    private static ConcurrentHashMap<String, Map<String, Object>> accessTokenMap = new ConcurrentHashMap<>();
    /**
     * expires_in from the token response, in seconds, under the same key.
     */
    private static ConcurrentHashMap<String, Integer> accessTokenExpiresMap = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds when the matching response was cached.
     */
    private static ConcurrentHashMap<String, Long> accessTokenTimeMap = new ConcurrentHashMap<>();
    private static String clientId = getClientId();
    private static String clientSecret = getClientSecret();
    private static String userCenterHost = getUserCenterHost();

    private static String getClientId() {
        String cloudId = System.getProperty("clientId");
        if (StringUtils.isEmpty(cloudId)) {
            cloudId = NextCloud.CLIENT_ID;
        }
        return cloudId;
    }

    private static String getClientSecret() {
        String clientSecret = System.getProperty("clientSecret");
        if (StringUtils.isEmpty(clientSecret)) {
            clientSecret = NextCloud.CLIENT_SECRET;
        }
        return clientSecret;
    }

    /**
     * A property value without a trailing slash gets one appended, so endpoint paths such as
     * "clouderp/access_token" can be concatenated directly. The NextCloud fallback is used as it
     * is.
     */
    private static String getUserCenterHost() {
        String cloudUrl = System.getProperty("url");
        if (StringUtils.isEmpty(cloudUrl)) {
            cloudUrl = NextCloud.CLOUD_URL;
        } else if (!cloudUrl.endsWith("/")) {
            cloudUrl = cloudUrl + '/';
        }
        return cloudUrl;
    }

    /**
     * 获取access_token接口
     *
     * @return
     */
    public static Map<String, Object> getUserCenterAccessToken() {
        // Returns an empty map when clientId, clientSecret, the product instance code or the host
        // is blank, or when the thread has no RequestContext. Otherwise it returns the whole
        // parsed response, whose "data" object holds access_token.
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        if (StringUtils.isBlank(clientId)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(clientSecret)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(prodInstCode)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(userCenterHost)) {
            return Collections.emptyMap();
        }

        RequestContext requestContext = RequestContext.get();
        if (Objects.isNull(requestContext)) {
            return Collections.emptyMap();
        }

        String uid = requestContext.getUid();
        // Cache entries are per user per client id.
        String key = clientId + uid;

        Integer accessTokenExpires = accessTokenExpiresMap.get(key);
        Long accessTokenTime = accessTokenTimeMap.get(key);

        if (Objects.isNull(accessTokenExpires)) {
            accessTokenExpires = 0;
        }

        if (Objects.isNull(accessTokenTime)) {
            accessTokenTime = 0L;
        }

        long currentTime = System.currentTimeMillis();
        // A missing entry defaults to expires 0, so 0 < 0 fails and a fresh request is made.
        // Example: expires 7200 stored 3600000 ms ago gives 3600000 < 7200000, so the cached
        // response is returned.
        if (!accessTokenMap.isEmpty() && (currentTime - accessTokenTime) < (accessTokenExpires * 1000)) {
            return accessTokenMap.get(key);
        }

        // The millisecond timestamp is part of both the signature and the request body.
        String timestamp = String.valueOf(System.currentTimeMillis());

        // The signature input is clientId, clientSecret, uid, prodInstCode and timestamp joined
        // with no separators. The service must rebuild the same string, so this order matters.
        StringBuilder sb = new StringBuilder(clientId);
        sb.append(clientSecret).append(uid).append(prodInstCode).append(timestamp);

        String signature = SHAUtils.sha(sb.toString());

        Map<String, String> mpHeader = new HashMap<>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put("uid", uid);
        mpBody.put("prod_inst_code", prodInstCode);
        mpBody.put("timestamp", timestamp);
        mpBody.put("method", method);
        mpBody.put("signiture", signature);
        String sURL = userCenterHost + "clouderp/access_token";
        String accessTokenInfo = "";
        try {

            accessTokenInfo = HttpClientUtils.get(sURL, mpHeader, mpBody);
        } catch (Exception e) {
            logger.error("UserCenterCardUtil.getUserCenterAccessToken:", e);
            return Collections.emptyMap();
        }

        // An empty body yields an empty map and nothing is cached.
        if (StringUtils.isEmpty(accessTokenInfo)) {
            return Collections.emptyMap();
        }
        JSONObject userCenterAccessTokenInfo = null;
        try {
            userCenterAccessTokenInfo = JSON.parseObject(accessTokenInfo);
        } catch (Exception ex) {
            logger.error("UserCenterCardUtil.getUserCenterAccessToken.cast", ex);
            return Collections.emptyMap();
        }

        // A response without a usable "data" object, such as an error payload, is returned as it
        // is and not cached. Callers then find no "data" and stop.
        Map<String, Object> data = (Map<String, Object>) userCenterAccessTokenInfo.get("data");
        if (Objects.isNull(data) || data.isEmpty()) {
            return userCenterAccessTokenInfo;
        }
        // The response is cached only when both fields are present. expires_in must parse as an
        // Integer, or the cast throws ClassCastException.
        if (Objects.nonNull(data.get("access_token")) && Objects.nonNull(data.get("expires_in"))) {
            UserCenterCardUtil.accessTokenMap.put(key, userCenterAccessTokenInfo);
            UserCenterCardUtil.accessTokenExpiresMap.put(key, (Integer) data.get("expires_in"));
            // The lifetime is measured from when the response arrived, not from when the request
            // was signed.
            UserCenterCardUtil.accessTokenTimeMap.put(key, System.currentTimeMillis());
        }
        return userCenterAccessTokenInfo;
    }

    public static Map<String, Object> getUserCenterCardInfo() {
        // Reloads the settings so that changed system properties take effect before the token
        // call.
        clientId = getClientId();
        clientSecret = getClientSecret();
        userCenterHost = getUserCenterHost();
        /*需要获取用户中心关联用户的access_token*/
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        // With no "data" object this returns an empty HashMap, while the three card methods return
        // null in the same case.
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return new HashMap<>();
        }
        String accessToken = (String) dataAcessToken.get(ACCESS_TOKEN);
        String sURL = userCenterHost + "clouduser/config";
        String userCenterCardInfoRespStr = "";
        //设置http请求heder跟body
        Map<String, String> mpHeader = new HashMap<>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        Map<String, Object> userCenterCardInfoResp = new HashMap<>();
        try {
            userCenterCardInfoRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            logger.info(String.format("getUserCenterCardInfo.userCenterCardInfoRespStr:%s", userCenterCardInfoRespStr));
            // If the HTTP call or parsing throws, the empty map created above is returned.
            userCenterCardInfoResp = JSON.parseObject(userCenterCardInfoRespStr, Map.class);
        } catch (Exception e) {
            logger.error("getUserCenterCardInfo.error: ", e);
        }
        return userCenterCardInfoResp;
    }

    public static Map<String, Object> getUserCenterCourse() {
        //需要获取用户中心关联用户的access_token
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        // After a failed token call "data" is null, so the null return just below is the usual
        // outcome.
        if (Objects.isNull(accessTokenMap)) {
            return null;
        }
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return null;
        }
        // Sent as inst_code, alongside the fixed category and visit-source codes.
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        String accessToken = (String) dataAcessToken.get(ACCESS_TOKEN);

        // Uses clientId, clientSecret and userCenterHost as last loaded. Only getUsercenterMsgList
        // and getUserCenterCardInfo reload them.
        String sURL = userCenterHost + "clouduser/course";
        String userCenterCardCourseRespStr = "";
        //设置http请求heder跟body
        Map<String, String> mpHeader = new HashMap<>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        mpBody.put(CATEGORY_CODE, categoryCode);
        mpBody.put(INST_CODE, prodInstCode);
        mpBody.put(VISIT_SOURCE, visitSource);
        Map<String, Object> userCenterCardCourseResp = new HashMap<>();
        try {
            userCenterCardCourseRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            userCenterCardCourseResp = JSON.parseObject(userCenterCardCourseRespStr, Map.class);
            logger.info(String.format("getUserCenterCourse.userCenterCardCourseResp:%s", userCenterCardCourseResp));
        } catch (Exception e) {
            logger.error("getUserCenterKnowledge.error: ", e);
        }
        return userCenterCardCourseResp;
    }

    public static Map<String, Object> getUserCenterKnowledge() {
        //需要获取用户中心关联用户的access_token
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        if (Objects.isNull(accessTokenMap)) {
            return null;
        }
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return null;
        }
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();

        String accessToken = (String) dataAcessToken.get(ACCESS_TOKEN);

        String sURL = userCenterHost + "clouduser/knowledge";
        String userCenterCardKnowledgeRespStr = "";
        //设置http请求heder跟body
        Map<String, String> mpHeader = new HashMap<>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        mpBody.put(CATEGORY_CODE, categoryCode);
        mpBody.put(VISIT_SOURCE, visitSource);
        mpBody.put(INST_CODE, prodInstCode);
        // Both the key and the value here are the literal "searchScope".
        mpBody.put(searchScope, searchScope);
        mpBody.put("allowHtml", allowHtml);
        Map<String, Object> userCenterCardKnowledgeResp = new HashMap<>();
        try {
            userCenterCardKnowledgeRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            userCenterCardKnowledgeResp = JSON.parseObject(userCenterCardKnowledgeRespStr, Map.class);
        } catch (Exception e) {
            logger.error("getUserCenterKnowledge.error: ", e);
        }
        return userCenterCardKnowledgeResp;
    }

    public static Map<String, Object> getUsercenterActivity() {
        //需要获取用户中心关联用户的access_token
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        if (Objects.isNull(accessTokenMap)) {
            return null;
        }
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return null;
        }
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        String accessToken = (String) dataAcessToken.get(ACCESS_TOKEN);

        String sURL = userCenterHost + "clouduser/activity";
        String userCenterCardActivityRespStr = "";
        //设置http请求heder跟body
        Map<String, String> mpHeader = new HashMap<>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        mpBody.put(CATEGORY_CODE, categoryCode);
        mpBody.put(VISIT_SOURCE, visitSource);
        // isActivityCard and status are sent as fixed values.
        mpBody.put("isActivityCard", isActivityCard);
        mpBody.put("status", status);
        mpBody.put("inst_code", prodInstCode);
        Map<String, Object> userCenterCardActivityResp = new HashMap<>();

        try {
            userCenterCardActivityRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            userCenterCardActivityResp = JSON.parseObject(userCenterCardActivityRespStr, Map.class);
        } catch (Exception e) {
            logger.error("getUserCenterActivity.error: ", e);
        }
        return userCenterCardActivityResp;
    }

    /**
     * Reloads the settings, then dispatches on cardType. An unknown type returns null, and a null
     * cardType makes the String switch throw NullPointerException.
     */
    public static Map<String, Object> getUsercenterMsgList(String cardType) {
        clientId = getClientId();
        clientSecret = getClientSecret();
        userCenterHost = getUserCenterHost();
        Map<String, Object> usercenterRespMap = null;
        switch (cardType) {
            case "index_courses":
                usercenterRespMap = UserCenterCardUtil.getUserCenterCourse();
                break;
            case "index_activity":
                usercenterRespMap = UserCenterCardUtil.getUsercenterActivity();
                break;
            case "index_knowledge":
                usercenterRespMap = UserCenterCardUtil.getUserCenterKnowledge();
                break;
            default:
                break;
        }
        return usercenterRespMap;
    }

}
