/*
 * Handles an asynchronous real-name verification callback and writes its result onto the matching
 * record. The contract subject found by kdAppId supplies the uuid used as the key to decrypt the
 * sign payload. The payload's userId is then matched against companyid, first in contractsubject
 * and, if nothing matches, in companyauth, and resultcode and resultdesc are set on that record.
 * Every failure, including any thrown exception, returns through fail as an HTTP 500 result, and
 * success returns an empty success result.
 */
package kd.bos.sysint.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 二要素异步通知网页插件类
 */
public class VerifyNotifyWebApiPlugin implements IBillWebApiPlugin {
    /**
     * Entity queried twice: once by kdappid for the decryption key, once by companyid for the
     * record to update.
     */
    private static final String CONTRACTSUBJECT = "contractsubject";

    /**
     * Resource project name passed to ResManager for the localized failure messages.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(VerifyNotifyWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // The raw params are logged before any check, so rejected callbacks are logged too.
        logger.info(String.format("CompanyRegister---VerifyNotify---time:%s, params:%s", System.currentTimeMillis(),
            JSON.toJSONString(params)));

        // Null or empty params stop here, before any key is read.
        if (CollectionUtils.isEmpty(params)) {

            return fail(ResManager.loadKDString("异步通知内容为空", "VerifyNotifyWebApiPlugin_0", BOS_PORTAL_PLUGIN));
        }

        try {
            // A missing kdAppId makes toString throw, and the catch below returns that as a
            // failure.
            String kdappid = params.get("kdAppId").toString().trim();
            QFilter kdappidFilter = new QFilter("kdappid", "=", kdappid);
            DynamicObject object = BusinessDataServiceHelper.loadSingle(CONTRACTSUBJECT,
                "id,uuid,resultcode,resultdesc",
                new QFilter[] { kdappidFilter });
            // When no contract subject has this kdappid, the current account id is logged and the
            // unmatched kdappid is appended to the message.
            if (object == null) {

                logger.info("CompanyRegister--accountId:" + RequestContext.get().getAccountId());

                return fail(
                    ResManager.loadKDString("合同主体kdappid不匹配", "VerifyNotifyWebApiPlugin_1", BOS_PORTAL_PLUGIN) + kdappid);
            }
            String uuid = object.getString("uuid");

            String sign = params.get("sign").toString();

            // 通知的结果数据(sign加密)：{"code":200 ，"message" ："success" ，"data":{"merchantBatchNum":"xxxx",
            // "fsignBatchNo":"xxxx","userId":"xxxxx" ,"resultCode" :"0", "resultDesc" :"已实名"}}

            String decryptSign = ECAesCryptUtil.decrypt(uuid, sign);

            // A blank first result triggers a second attempt on the URL-decoded sign, for a sign
            // that is still percent-encoded, e.g. '+' sent as %2B.
            if (StringUtils.isBlank(decryptSign)) {

                decryptSign = ECAesCryptUtil.decrypt(uuid, URLDecoder.decode(sign, "utf-8"));
            }
            if (StringUtils.isBlank(decryptSign)) {

                return fail(ResManager.loadKDString("签名无法解密", "VerifyNotifyWebApiPlugin_2", BOS_PORTAL_PLUGIN));
            }

            // The cast requires the decrypted text to be a JSON object; anything else throws and
            // is reported by the catch.
            JSONObject jsonObject = (JSONObject)JSON.parse(decryptSign);

            // 回执信息（明文json）：{"code":200
            // ，"message":"success","data":{"merchantBatchNum ":"abc123456"，"fsignBatchNo":"8adfug123456"
            // ,"userId":"1111xx" ,"resultCode" :"0", " resultDesc" :"已实名"}}

            JSONObject data = (JSONObject)jsonObject.get("data");

            String userId = data.get("userId").toString();

            QFilter filter = new QFilter("companyid", "=", userId);

            // 公司主体表
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(CONTRACTSUBJECT, "id,resultcode,resultdesc", new QFilter[] { filter });
            // companyauth is searched only when contractsubject has no row with this companyid.
            if (dynamicObjects == null || dynamicObjects.length == 0) {

                // 授权公司表
                dynamicObjects = BusinessDataServiceHelper.load("companyauth", "id,resultcode,resultdesc",
                    new QFilter[] { filter });

                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    return fail(ResManager.loadKDString("用户实体不存在", "VerifyNotifyWebApiPlugin_3", BOS_PORTAL_PLUGIN));
                }
            }

            // 更新实名结果
            DynamicObject dynamicObject = dynamicObjects[0];

            // Only the first matching record is updated, even if several share the companyid; the
            // values are copied from the payload unchanged.
            dynamicObject.set("resultcode", data.get("resultCode"));

            dynamicObject.set("resultdesc", data.get("resultDesc"));

            SaveServiceHelper.update(dynamicObject);
        } catch (Exception e) {

            logger.error("CompanyRegister--error", e);

            // The exception message itself becomes the failure message.
            return fail(e.getMessage());
        }
        return ApiResult.success(null);
    }

    /**
     * Builds a failure with error code "500" and also sets HTTP status 500 on the result.
     */
    private ApiResult fail(String msg) {

        int httpStatusCode = 500;

        ApiResult result = ApiResult.fail(msg, httpStatusCode + "");

        result.setHttpStatus(httpStatusCode);

        return result;
    }

}
