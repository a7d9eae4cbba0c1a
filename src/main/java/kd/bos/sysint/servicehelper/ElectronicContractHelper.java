/*
 * Sends form-encoded POST requests to an electronic-signature service and returns the raw response
 * text. Every public method builds a body map and hands it to post, which appends the endpoint
 * path to the base URL read from a system property at call time. The merchant application sends
 * only the name. The other three calls first go through encrypted, which pairs the caller's
 * kdAppId with a bizContent built from the data map, the caller's key and the current millisecond
 * timestamp. An IOException is logged with the path and rethrown as a business exception.
 */
package kd.bos.sysint.servicehelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * 电子签章服务接口：商户申请、企业注册、上传印章、短信邀请。服务地址取自系统参数 ec.server.url；
 * 除商户申请外，业务内容用商户的key经ECAesCryptUtil加密后随kdAppId提交。每个方法返回服务的JSON {code, msg, data}。
 */
public class ElectronicContractHelper {
    /**
     * Looked up through System.getProperty on each request, so a changed value applies to the next
     * call without a restart.
     */
    private static final String SERVER_URL = "ec.server.url";
    private static final String KDAPPID = "kdAppId";
    private static Log logger = LogFactory.getLog(ElectronicContractHelper.class);

    private ElectronicContractHelper() {
    }

    /**
     * 商户申请，返回的data中含kdAppId和uuid（后续请求的加密key）
     */
    public static String applyKdappid(String name) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("name", name);
        return post("/merchant/apply", body);
    }

    /**
     * 企业注册，返回的data中含userId和认证url
     */
    public static String companyRegister(String kdappid, String key, Map<String, String> data) {
        return post("/company/register", encrypted(kdappid, key, data));
    }

    /**
     * 上传印章，返回的data中含signatureId
     */
    public static String uploadSeal(String kdappid, String key, Map<String, String> data, String sealPath) {
        // The seal path is added after encryption, so it travels in clear next to bizContent
        // rather than inside it.
        Map<String, Object> body = encrypted(kdappid, key, data);
        body.put("seal", sealPath);
        return post("/seal/upload", body);
    }

    /**
     * 短信邀请
     */
    public static String sendMessage(String kdappid, String key, Map<String, String> data) {
        return post("/message/send", encrypted(kdappid, key, data));
    }

    private static Map<String, Object> encrypted(String kdappid, String key, Map<String, String> data) {
        // Holds only kdAppId and bizContent, so callers such as uploadSeal can add further plain
        // fields to the returned map.
        Map<String, Object> body = new HashMap<>(4);
        body.put(KDAPPID, kdappid);
        // The timestamp is taken at the moment of encryption as the decimal string of
        // System.currentTimeMillis, so two calls with the same data give different inputs to
        // encryptData.
        body.put("bizContent", ECAesCryptUtil.encryptData(key, String.valueOf(System.currentTimeMillis()), data));
        return body;
    }

    private static String post(String path, Map<String, Object> body) {
        try {
            // No extra headers are passed (null), and the body map is sent as form fields.
            return HttpClientUtils.post(System.getProperty(SERVER_URL) + path, null, body);
        } catch (IOException e) {
            logger.error("ElectronicContractHelper--" + path, e);
            // The message is the localized prefix followed by the IOException text; for example, a
            // cause message "Connection refused" yields the prefix immediately followed by
            // "Connection refused".
            throw new KDBizException(ResManager.loadKDString("电子签章服务调用失败：", "ElectronicContractHelper_0",
                "bos-sysinteg-servicehelper", new Object[0]) + e.getMessage());
        }
    }
}
