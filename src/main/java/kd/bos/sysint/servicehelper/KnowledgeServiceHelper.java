/*
 * Queries a knowledge service by serializing a KnowledgeSearchParams to JSON with fastjson and
 * posting it to the base URL plus an endpoint path. Both query methods share post, which never
 * throws on an IOException. Instead it logs the failure and returns a small error JSON string, so
 * callers always receive text to parse. getProductId reads a numeric system property.
 */
package kd.bos.sysint.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.util.HttpClientUtils;

/**
 * 知识服务接口：知识搜索、专题知识、产品id。服务地址取自系统参数 knowledge.server.url，产品id取自 knowledge.productId。
 * 服务不可达时返回 {"errcode":"2","description":...,"moreUrl":""}。
 */
public class KnowledgeServiceHelper {
    private static final String SERVER_URL = "knowledge.server.url";
    private static final String PRODUCT_ID = "knowledge.productId";
    private static Log logger = LogFactory.getLog(KnowledgeServiceHelper.class);

    private KnowledgeServiceHelper() {
    }

    /**
     * 知识搜索，返回 {errcode, description, totalPages, moreUrl, content:[...]}
     */
    public static String knowledgeSearch(KnowledgeSearchParams searchParams) {
        return post("/search", searchParams);
    }

    /**
     * 专题知识，返回 {errorCode, data:{content:[...]}}
     */
    public static String getKnowledgeSpecial(KnowledgeSearchParams searchParams) {
        return post("/special", searchParams);
    }

    public static int getProductId() {
        // Integer.getInteger yields the default 0 when the property is absent or its value does
        // not parse as an int.
        return Integer.getInteger(PRODUCT_ID, 0);
    }

    private static String post(String path, KnowledgeSearchParams searchParams) {
        try {
            // fastjson builds the JSON keys from the getters, so every field with a getter is
            // sent. This includes location, which only setLocation fills.
            return HttpClientUtils.postjson(System.getProperty(SERVER_URL) + path, null, JSON.toJSONString(searchParams));
        } catch (IOException e) {
            logger.error("KnowledgeServiceHelper--" + path, e);
            // Builds the fallback error JSON in the same shape as a search reply. errcode is the
            // string "2", not a number, and description is the exception message.
            JSONObject error = new JSONObject();
            error.put("errcode", "2");
            error.put("description", e.getMessage());
            error.put("moreUrl", "");
            return error.toJSONString();
        }
    }
}
