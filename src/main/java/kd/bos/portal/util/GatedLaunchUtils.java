/*
 * Tells the upgrade centre when gray-release records are saved or batch-operated, and asks it for
 * the gray app group of the current cluster. updateGrayAppUserInfo picks a payload builder by
 * operation type: getAddMap for SAVE and getBatchOperationMap for everything else. Both reload
 * records through loadGateLaunch, except for DELETE, which uses the objects passed in. The
 * resulting map holds accountId and a data list of appIds, appGroup, prodNum and optional users.
 * It goes to invokeUpgradeGrayStrategy, which logs in through getMCToken inside genMCHeaders
 * before posting; apart from the logger, no state is kept between calls.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * 灰度信息转换
 *
 */
public class GatedLaunchUtils {

    private static Log log = LogFactory.getLog(GatedLaunchUtils.class);


    /**
     * 灰度应用消息通知给mc中心
     * @param dynamicObjects 灰度信息
     * @param operationTypeEnum 灰度操作类型
     */
    public static void updateGrayAppUserInfo(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum) {
        // Any exception from building the payload, logging in or posting, a KDException included,
        // is rethrown as a new KDException that carries only the message.
        try {
            Map<String, Object> resultMap;
            if (operationTypeEnum == OperationTypeEnum.SAVE) {
                resultMap = getAddMap(dynamicObjects);
            } else {
                resultMap = getBatchOperationMap(dynamicObjects, operationTypeEnum);
            }
            // A null map means the input array was null or empty or nothing was loaded, so no
            // request is sent.
            if (resultMap != null) {
                invokeUpgradeGrayStrategy(resultMap);
            }
        }catch (Exception e){
            throw new KDException(e.getMessage());
        }
    }

    /**
     * 获取新增灰度参数值
     * @param dynamicObjects 灰度信息
     * @return
     */
    private static Map<String, Object> getAddMap(DynamicObject[] dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>(16);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            //查询包含用户和灰度名称信息的集合
            List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Every input id is queried, but only the first loaded record shapes the payload, so
            // saving several records at once sends a single data entry.
            DynamicObject[] gateLaunchObjects = loadGateLaunch(ids);
            DynamicObject dynamicObject = gateLaunchObjects[0];

            // The record's version field is what the upgrade centre receives as appGroup.
            String appIds = dynamicObject.getString("appids");
            String appGroup = dynamicObject.getString("version");
            String prodNum = dynamicObject.getString("prodnum");

            // user is a multi-value field whose rows hold the user id under fbasedataid_id.
            DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) dynamicObject.get("user");
            List<String> userIds = new ArrayList<>(10);
            if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                for (DynamicObject userDynamicObject : userDynamicObjects) {
                    // A user row without a user is skipped rather than sent as the text "null".
                    String userId = userDynamicObject.get("fbasedataid_id") == null ? null : userDynamicObject.get("fbasedataid_id").toString();
                    if (StringUtils.isNotEmpty(userId)) {
                        userIds.add(userId);
                    }
                }
            }

            // The current request's account id goes to the top level and is sent again as
            // datacenterId by invokeUpgradeGrayStrategy.
            String accountid = RequestContext.get().getAccountId();
            resultMap.put("accountId", accountid);
            List<Map<String, Object>> dataMapList = new ArrayList<>();
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("appIds", appIds);
            dataMap.put("appGroup", appGroup);
            dataMap.put("prodNum", prodNum);
            // The users key is added only when at least one id was found, so a record with no
            // users sends no users key at all.
            if (!userIds.isEmpty()) {
                dataMap.put("users", userIds);
            }
            dataMapList.add(dataMap);
            resultMap.put("data", dataMapList);
        }else {
            return null;
        }
        return resultMap;
    }

    /**
     * 灰度启用，禁用，删除时获取对象参数
     * @param dynamicObjects 灰度信息
     * @param operationTypeEnum 灰度操作类型
     * @return
     */
    private static Map<String, Object> getBatchOperationMap(DynamicObject[] dynamicObjects,OperationTypeEnum operationTypeEnum){
        Map<String, Object> resultMap = new HashMap<>(16);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            //查询包含用户和灰度名称信息的集合
            //删除时直接使用传入的灰度信息
            DynamicObject[] grayApps = null;
            // Compares enum names, so only DELETE matches; the passed objects must then already
            // carry appids, version and prodnum, because they are read without reloading.
            if (operationTypeEnum.name().equals(OperationTypeEnum.DELETE.name())){
                grayApps = dynamicObjects;
            }else {
                List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                grayApps = loadGateLaunch(ids);
            }
            if (grayApps != null && grayApps.length > 0) {
                // One data entry per record: enabling two records gives a list of two maps, each
                // with its users, while disabling the same two gives two maps without a users key.
                List<Map<String, Object>> dataMapList = new ArrayList<>(grayApps.length);
                for (DynamicObject grayApp : grayApps) {
                    String appIds = grayApp.getString("appids");
                    String appGroup = grayApp.getString("version");
                    String prodNum = grayApp.getString("prodnum");

                    // Written on every pass with the same request account id, so the map ends with
                    // a single accountId.
                    String accountid = RequestContext.get().getAccountId();
                    resultMap.put("accountId", accountid);
                    Map<String, Object> dataMap = new HashMap<>(16);
                    dataMap.put("appIds", appIds);
                    dataMap.put("appGroup", appGroup);
                    dataMap.put("prodNum", prodNum);
                    // Only ENABLE attaches users; other non-save operations identify the strategy
                    // by app ids, group and product number alone.
                    if (operationTypeEnum.name().equals(OperationTypeEnum.ENABLE.name())){
                        DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) grayApp.get("user");
                        List<String> userIds = new ArrayList<>(10);
                        if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                            for (DynamicObject userDynamicObject : userDynamicObjects) {
                                String userId = String.valueOf(userDynamicObject.getLong("fbasedataid_id"));
                                if (StringUtils.isNotEmpty(userId)) {
                                    userIds.add(userId);
                                }
                            }

                            if (!userIds.isEmpty()) {
                                dataMap.put("users", userIds);
                            }
                        }
                    }
                    dataMapList.add(dataMap);
                }
                resultMap.put("data", dataMapList);
            }else {
                return null;
            }
        }else {
            return null;
        }
        return resultMap;
    }

    /**
     * 根据id主键集合查询灰度实体信息
     * @param ids id集合
     * @return
     */
    public static DynamicObject[] loadGateLaunch(List<Object> ids){
        // Loads gated_launch_user_app records whose id is in the given list, reading only the
        // fields named by getSelectedFields.
        return BusinessDataServiceHelper.load("gated_launch_user_app",getSelectedFields(), new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 灰度查询属性字段
     * @return
     */
    private static String getSelectedFields() {
        // Every field the payload builders read must appear here; user brings in the multi-value
        // user rows.
        return "id,appids,prodnum,version,user,enable";
    }

    /**
     * 获取创建升级中心请求头部对象
     * @return 请求头部
     */
    private static Map<String, String> genMCHeaders() {
        Map<String, String> headers = new HashMap<>(4);
        // A fresh login request is made on every call, so each notification or group query costs
        // two HTTP calls; the same token is sent under both header spellings.
        String token = getMCToken();
        headers.put("api", "true");
        headers.put("access_token", token);
        headers.put("accessToken",token);
        return headers;
    }

    /**
     * 获取升级中心token
     * @return
     */
    private static String getMCToken() {
        // The base address comes from the mc.server.url system property; if it is unset, string
        // concatenation makes the URL begin with the text null.
        String mcUrl =  System.getProperty("mc.server.url");
        // 请使用正确的基础信息配置服务的域名地址
        String api = mcUrl + "/api/upgradeLogin.do";
        Map<String, Object> body = new HashMap<>();
        // The login body carries an empty accountId.
        body.put("accountId","");
        String resp = "";
        try {
            resp = HttpClientUtils.postjson(api, null,
                    JSON.toJSONString(body));
            JSONObject json = JSON.parseObject(resp);
            String state = json.getString("state");
            // Any state other than success becomes an IOException with the server's errorMsg,
            // which the catch below logs together with the raw response text.
            if (!"success".equals(state)) {
                throw new IOException(String.format("%s", json.getString("errorMsg")));
            }
            // data arrives as a JSON string nested inside the response and is parsed a second time
            // to read access_token.
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        } catch (IOException e) {
            log.error("getMCToken error, resp: {}", resp, e);
            return resp;
        }
    }

    /**
     * 通知升级中心更新灰度策略
     */
    private static void invokeUpgradeGrayStrategy(Map<String, Object> body){
        Map<String, String> headers = genMCHeaders();
        String accountId = RequestContext.get().getAccountId();
        // datacenterId repeats the request account id that the payload builders already stored as
        // accountId.
        body.put("datacenterId",accountId);
        // The true flag and the response handling belong to MCApiUtil; the result is discarded
        // here.
        MCApiUtil.getMCAPIInfo("/kapi/app/mc/upgradeGrayStrategy", true, headers, body);
    }

    /**
     * 获取冷升级中心灰度集群
     * @return
     * @throws KDException
     */
    public static Object getGrayAppGroup() throws KDException{
        try {
            // The cluster name is sent as clusterNumber and the answer is returned unchanged. A
            // KDException is logged before it is rethrown; other runtime exceptions pass through
            // unlogged.
            String clusterName = Instance.getClusterName();
            Map<String, Object> map = new HashMap<>(2);
            map.put("clusterNumber", clusterName);
            return MCApiUtil.getMCAPIInfo("/kapi/app/mc/getGrayAppGroup", true, genMCHeaders(), map);
        } catch (KDException e) {
            log.error("getGrayAppGroup error:",e);
            throw e;
        }
    }
}
