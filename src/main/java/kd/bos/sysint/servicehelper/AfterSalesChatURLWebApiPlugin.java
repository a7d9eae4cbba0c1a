/*
 * Produces a landing URL for the after-sales chat of a user. It reads the product instance code
 * from the license and requests a user-center access token. It exchanges that token for an auth
 * code, then appends the auth code and fixed query parameters to a configured base URL. Every
 * failure comes back as ApiResult.fail, carrying a localized permission message, the remote
 * description or the exception message.
 */
package kd.bos.sysint.servicehelper;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: 获取售后IM链接
 *
 */
public class AfterSalesChatURLWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(AfterSalesChatURLWebApiPlugin.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            RequestContext requestContext = RequestContext.get();
            // 从配置中获取客户id、证书、云服务地址
            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            logger.info("productInfo===>"+productInfo);
            // prodInstCode stays null when no product info is available and is passed to the token
            // request as null.
            String prodInstCode =null;
            if (productInfo!=null) {
                prodInstCode = productInfo.get("prodInstCode");
            }
            logger.info(String.format("afterSale requestUserCenter.getprodInstCode:%s", prodInstCode));

            // The "url" and "uid" params can override the user-center host and the user id.
            // Otherwise the NextCloud defaults and the uid of the current request are used.
            String userCenterHost = NextCloud.CLOUD_URL;
            if (null != params && null != params.get("url")) {
                userCenterHost = params.get("url").toString();
            }
            String clientId = NextCloud.CLIENT_ID;
            String secret = NextCloud.CLIENT_SECRET;
            String uid = requestContext.getUid();
            if (null != params && null != params.get("uid")) {
                uid = params.get("uid").toString();
            }
            logger.info("获取token");
            Map<String, Object> accessTokenMap = UserAuthCenterServiceHelper.getUserCenterAccessToken(clientId,
                    secret, uid, prodInstCode, userCenterHost);
            // A response without a data map is reported as missing user-center permission.
            Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
            if (null == dataAcessToken) {
                return ApiResult.fail(ResManager.loadKDString("用户没有用户中心的使用权限！",
                        "PreSalesChatURLWebApiPlugin_0", "bos-sysinteg-servicehelper", new Object[0]));
            }
            logger.info("获取authCodeInfo");
            // errcode must equal Integer 0 and a token must be present. Otherwise the response's
            // description_cn text becomes the failure message. Only the auth code from the second
            // call reaches the landing URL.
            if (accessTokenMap.get("errcode").equals(0) && null != dataAcessToken.get("access_token")) {
                Map<String, Object> authCodeInfo = UserAuthCenterServiceHelper.getAuthCodeInfo(
                        dataAcessToken.get("access_token").toString(), userCenterHost, clientId, uid);
                logger.info("authCodeInfo keys: " + authCodeInfo.keySet());
                Map<String, Object> data = (Map<String, Object>) authCodeInfo.get("data");
                if (null == data) {
                    return ApiResult.fail(ResManager.loadKDString("用户没有用户中心的使用权限！",
                            "PreSalesChatURLWebApiPlugin_0", "bos-sysinteg-servicehelper", new Object[0]));
                }

                String authCode = (String)data.get("auth_code");
                Map<String, String> imInfo = getPreSalesChatURL(authCode);
                logger.info("imInfo keys: " + imInfo.keySet());
                return ApiResult.success(imInfo);
            } else {
                return ApiResult.fail(accessTokenMap.get("description_cn").toString());
            }
        } catch (Exception e) {
            // Exceptions from the steps above, including a null base URL in getPreSalesChatURL,
            // become a failure carrying only the exception message.
            return ApiResult.fail(e.getMessage());
        }
    }

    /**
     * 拼接ladingURL，失败时返回error信息
     */
    public static Map<String, String> getPreSalesChatURL(String authCode) {
        Map<String, String> uRLInfo = new HashMap<>(8);
        String response = null;

        String url = DefaultParameterService.getDefaultValueByKey("afterSaleUrl", "1");
        // This is built outside the try, so a null afterSaleUrl value throws to the caller instead
        // of adding an error entry.
        StringBuilder sb = new StringBuilder(url);
        // One millisecond value serves as both nonce and timestamp.
        String timestamp = String.valueOf(System.currentTimeMillis());
        RequestContext requestContext = RequestContext.get();
        try {
            Map<String, String> param = new HashMap<>(8);

            param.put("kduid", requestContext.getUid());
            param.put("type", "Service");
            param.put("source", "Kdcloud");
            param.put("serviceType", "1");
            param.put("authcode", authCode);
            param.put("nonce", timestamp);
            param.put("timestamp", timestamp);

            // kduid is read from the current request context, written first in the query and
            // skipped in the loop. The other pairs follow in HashMap order, e.g.
            // base?kduid=U&type=Service&nonce=T&…, with values appended as they are.
            sb.append("?").append("kduid").append("=").append(requestContext.getUid());
            for (Map.Entry<String, String> stringEntry : param.entrySet()) {
                if (!"kduid".equals(stringEntry.getKey())) {
                    sb.append("&").append(stringEntry.getKey()).append("=").append(stringEntry.getValue());
                }
            }
            uRLInfo.put("ladingURL", sb.toString());

            return uRLInfo;
        } catch (Exception e) {
            logger.info(e.getMessage());
            // On failure the map holds only an error entry and no ladingURL.
            uRLInfo.put("error",e.getMessage());
        }
        return uRLInfo;
    }

    /**
     * Reverses the text, then Base64-decodes it into a string using the platform default charset.
     * If decoding fails, the input is returned unchanged. Input that is not non-empty yields an
     * empty string.
     */
    private static String decode(String data) {
        String result = "";
        if (StringUtils.isNotEmpty(data)) {
            result = new StringBuilder(data).reverse().toString();
            try {
                result = new String(Base64.getDecoder().decode(result));
            } catch (Exception e) {
                result = data;
            }
        }
        return result;
    }

}
