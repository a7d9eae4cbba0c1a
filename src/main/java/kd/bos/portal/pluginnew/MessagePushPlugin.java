/*
 * Takes a web API call with a message, title, send time, end time and comma-separated data-center
 * ids, checks the fields, pushes the message and caches message and title per data center.
 * doCustomService drives the flow. An empty parameter map fails at once. valid then gathers every
 * missing-field message so they are all reported together. getTimeOutSecond computes the cache
 * lifetime before any push, so a bad date or a reversed range stops every push. The cache lifetime
 * equals the gap between end and send time, and cache keys join the cluster name, the data-center
 * id and a fixed suffix.
 */
package kd.bos.portal.pluginnew;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.MessagePushUtils;

/**
 * Its custom service entry point is doCustomService; the tree-list base class supplies no
 * behaviour used here.
 */
public class MessagePushPlugin extends AbstractTreeListPlugin implements IBillWebApiPlugin {

    /**
     * Resource project name passed to ResManager for every localized message in this class.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * logger
     */
    private static Log logger = LogFactory.getLog(MessagePushPlugin.class);

    /**
     * 消息推送布局
     */
    private static final String BOS_MSG_PUSH = "bos_messagepushlayput";

    /**
     * 分布式缓存
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("MEASSGEPUSH", new DistributeCacheHAPolicy(true, true));

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (CollectionUtils.isEmpty(params)) {
            return ApiResult.fail(ResManager.loadKDString("参数为空","MessagePushPlugin_0",BOS_PORTAL_PLUGIN, new Object[0]), "500");
        }

        // valid returns a list that is never null; a non-empty list means at least one required
        // field is blank, and all entries are joined with commas into one failure with code 500.
        List<String> msgs = valid(params);

        if (!CollectionUtils.isEmpty(msgs)) {
            return ApiResult.fail(StringUtils.join(msgs.toArray(), ","), "500");
        }

        //t推送消息
        String message = (String) params.get("message");

        //推送标题
        String title = (String) params.get("title");

        // 发送时间
        String sendTime = (String) params.get("sendTime");

        // 结束时间
        String endTime = (String) params.get("endTime");

        // 消息编号
        String msgCode = (String) params.get("msgCode");

        //数据中心
        String accountIds = (String) params.get("accountIds");

        // Logs the full message text and all ids before any splitting or parsing.
        logger.info(String.format("MessagePushPlugin.doCustomService.msgCode:%s,message:%s,sendTime:%s,endTime:%s,accountIds:%s",
                msgCode, message, sendTime, endTime, accountIds));

        // 多个数据中心
        String[] accountIdArray = accountIds.split(",");

        // Parse errors, the reversed-time KDException and failures in pushing or caching all land
        // in the catch below and become a failure result; pushes and cache writes already done for
        // earlier ids stay in place.
        try {
            // 失效时间
            long timeOutSecond = getTimeOutSecond(sendTime, endTime);

            // With "100,200" the loop runs twice, so the push is sent once per id and each id gets
            // its own pair of cache entries.
            for (String accountId : accountIdArray) {
                // 消息推送
                MessagePushUtils.sendMessage(message, BOS_MSG_PUSH, title);

                // 更新到分布式缓存
                putCache(accountId, timeOutSecond, message, title);
            }

            return ApiResult.success(ResManager.loadKDString("消息推送成功","MessagePushPlugin_1",BOS_PORTAL_PLUGIN, new Object[0]));
        } catch (Exception e) {
            logger.error("消息推送出现错误：" + e.getMessage(), e);
            // The exception message is appended after the localized failure text so the caller
            // sees the cause.
            return ApiResult.fail(ResManager.loadKDString("消息推送失败","MessagePushPlugin_2",BOS_PORTAL_PLUGIN, new Object[0])
                    + "，" + e.getMessage());
        }

    }

    private List<String> valid(Map<String, Object> params) {
        // Every check below runs even after one fails, so all problems come back in one call.
        List<String> msgs = new ArrayList<>(0);
        //t推送消息
        String message = (String) params.get("message");

        //推送标题
        String title = (String) params.get("title");

        // 发送时间
        String sendTime = (String) params.get("sendTime");


        // 结束时间
        String endTime = (String) params.get("endTime");

        String accountIds = (String) params.get("accountIds");
        try {
            if (kd.bos.util.StringUtils.isEmpty(message)) {
                msgs.add(ResManager.loadKDString("内容不能为空","MessagePushPlugin_3",BOS_PORTAL_PLUGIN, new Object[0]));
            }

            if (kd.bos.util.StringUtils.isEmpty(title)) {
                msgs.add(ResManager.loadKDString("标题不能为空","MessagePushPlugin_4",BOS_PORTAL_PLUGIN, new Object[0]));
            }

            if (kd.bos.util.StringUtils.isEmpty(accountIds)) {
                msgs.add(ResManager.loadKDString("数据中心参数不能为空","MessagePushPlugin_5",BOS_PORTAL_PLUGIN, new Object[0]));
            }

            if (kd.bos.util.StringUtils.isEmpty(sendTime)) {
                msgs.add(ResManager.loadKDString("发送时间不能为空","MessagePushPlugin_6",BOS_PORTAL_PLUGIN, new Object[0]));
            }

            if (kd.bos.util.StringUtils.isEmpty(endTime)) {
                msgs.add(ResManager.loadKDString("消息失效时间不能为空","MessagePushPlugin_7",BOS_PORTAL_PLUGIN, new Object[0]));
            }
        }catch (Exception e){
            logger.error("MessagePushPlugin--valid--error",e);
            // A failure while loading a localized string is turned into a message in the list, so
            // it is reported as a validation failure instead of escaping.
            msgs.add(e.getMessage());
        }
        return msgs;
    }

    /**
     * Writes two entries with the same lifetime, one for the message and one for the title; with
     * cluster "c1" and account "100" the keys are "c1100_msgPush" and "c1100_msgTitlePush".
     */
    private void putCache(String accountId, long timeOutSecond, String message, String tittle) {
        // 缓存消息
        cache.put(Instance.getClusterName() + accountId + "_msgPush", message, (int) timeOutSecond);
        cache.put(Instance.getClusterName() + accountId + "_msgTitlePush", tittle, (int) timeOutSecond);
    }

    /**
     * Parses both strings with the pattern yyyy-MM-dd HH:mm:ss; a ParseException goes up to the
     * catch in doCustomService.
     */
    private long getTimeOutSecond(String sendTime, String endTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);

        Date sendDate = null;
        Date endDate = null;

        sendDate = sdf.parse(sendTime);
        endDate = sdf.parse(endTime);


        // Example: send 10:00:00 and end 10:05:30 on the same day give 330000 milliseconds.
        long miliS = endDate.getTime() - sendDate.getTime();

        // Equal times give zero and pass; only an end strictly before the send time is rejected.
        if (miliS < 0) {
            throw new KDException(
                    new ErrorCode("getTimeOutSecond error", ResManager.loadKDString("失效时间早于发送时间","MessagePushPlugin_8",BOS_PORTAL_PLUGIN, new Object[0])));
        }

        // Integer division drops leftover milliseconds, so 330000 becomes 330 seconds and 1999
        // becomes 1.
        long sec = miliS / (long) 1000;
        return sec;
    }


}
