/*
 * Consumes login and logout session-history messages, records them, and refreshes the cached
 * online-user counts for the current account. A login message saves its session record. A logout
 * message stamps the stored record's logout time and takes the session type from it. Then, under a
 * distributed lock keyed by session id, counts are read from the database, moved by one for the
 * session's type and for "any", and written as three cache entries. The message is acked on
 * success and discarded on any exception.
 */
package kd.bos.smc.user.mq;

import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.mq.onlineUser.SessionHistoryDTO;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.smc.user.plugin.OnlineUserUtil;

public class OnlineMaxNumberConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(OnlineMaxNumberConsumer.class);

    /**
     * Each key prefix gets "_" and the account id appended, e.g. the web prefix with account "100"
     * becomes "svc:login:onlineUserNum:web_100".
     */
    public static final String ONLINE_NUM_MAX_ANY = "svc:login:onlineUserNum:any";

    public static final String ONLINE_NUM_MAX_WEB = "svc:login:onlineUserNum:web";

    public static final String ONLINE_NUM_MAX_MOBILE = "svc:login:onlineUserNum:mobile";

    /**
     * One distributed cache region, "customRegion", is shared by all three count keys, and values
     * are stored as strings.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("customRegion",
            new DistributeCacheHAPolicy(true, true));

    @Override
    public void onMessage(Object body, String messageId, boolean redeliver, MessageAcker acker) {
        DLock lock = null;
        try {
            // A body that is not a SessionHistoryDTO throws ClassCastException, which the catch
            // turns into a discard.
            SessionHistoryDTO historyDTO = (SessionHistoryDTO)body;
            // The context is captured here because its account id is later used to build the cache
            // keys.
            RequestContext rc = RequestContext.get();

            /**
             * 1. 登录添加会话记录
             * 2. 登出更新会话记录;获取会话类型
             */
            if (historyDTO.isLogin() && historyDTO.getSessionInfo() != null) {
                SaveServiceHelper.save(new DynamicObject[]{historyDTO.getSessionInfo()});
            } else if (historyDTO.isLogout()) {
                // A logout message's type comes from the stored record's client field, so
                // setTypeValue can branch on it; it is null if no record matched.
                String type = logoutSave(historyDTO.getSessionId());
                historyDTO.setType(type);
            }

            //分布式锁控制消息多线程消费
            lock = DLock.create(historyDTO.getSessionId());
            // Wait up to 10,000 ms for the lock.
            long timeOut = 1000 * 10L;
            // If the lock is not obtained in time, the cache is not updated but the message is
            // still acked below.
            if (lock.tryLock(timeOut)) {
                //更新缓存最大值
                saveMaxData(historyDTO, rc.getAccountId());
            }
            // Reached only after the save and the cache update succeed; any exception skips this
            // and discards the message instead.
            acker.ack(messageId);
        } catch (Exception e) {
            acker.discard(messageId);
        } finally {

            if (null != lock) {
                // Runs on both the success and the exception path.
                lock.unlock();
            }
        }
    }

    /**
     * Loads history rows whose sessionid matches. If several match, the loop leaves the last entry
     * iterated in object, and only that one is updated. Returns the row's client value, or null
     * when nothing matched.
     */
    public static String logoutSave(String sessionId) {
        String type = null;
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(
            "bos_smc_onlinesession_his",
            new QFilter[] {new QFilter("sessionid", "=", sessionId)});
        if (null != objectMap && objectMap.size() > 0) {
            DynamicObject object = null;
            for (Map.Entry<Object, DynamicObject> objectEntry : objectMap.entrySet()) {
                object = objectEntry.getValue();
            }
            if (object != null) {
                Date date = new Date();
                object.set("logouttime", date);
                type = object.getString("client");
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
        return type;
    }

    private void saveMaxData(SessionHistoryDTO historyDTO, String accountId) {
        // Counts start from the database values, not from the cached ones.
        Map<String, Integer> countFromDB = OnlineUserUtil.getMaxCountFromDB();
        setTypeValue(historyDTO, countFromDB, accountId);
    }

    private void setTypeValue(SessionHistoryDTO historyDTO, Map<String, Integer> countFromDB,
        String accountId) {
        // Zero is the fallback for all three counts when the database map is null.
        Integer web = Integer.parseInt("0");
        Integer any = Integer.parseInt("0");
        Integer mobile = Integer.parseInt("0");
        logger.info(String.format("当前时间%s", System.currentTimeMillis()));
        logger.info(historyDTO.toString());
        logger.info(countFromDB.toString());
        logger.info(accountId);
        if (null != countFromDB) {
            web = countFromDB.get("web");
            any = countFromDB.get("any");
            mobile = countFromDB.get("mobile");
        }

        //把所有类型值的在线用户最大值缓存
        String type = historyDTO.getType();
        // Example: database web=5, mobile=2, any=7. A web login gives web=6, any=8, mobile=2. A
        // mobile logout gives mobile=1, any=6. Other types leave all three unchanged. A null type
        // makes the switch throw NullPointerException, which onMessage catches as a discard.
        switch (type) {
            case "web": {
                if (historyDTO.isLogin()) {
                    web = web + 1;
                    any = any + 1;
                    logger.info(String.format("用户数%s", web));
                } else {
                    web = web - 1;
                    any = any - 1;
                }
                break;
            }
            case "mobile":
                if (historyDTO.isLogin()) {
                    mobile = mobile + 1;
                    any = any + 1;
                } else {
                    mobile = mobile - 1;
                    any = any - 1;
                }
                break;
            default:
                break;
        }
        // All three keys are rewritten on every call, including the counts that did not change.
        CACHE.put(ONLINE_NUM_MAX_ANY + "_" + accountId, String.valueOf(any));
        CACHE.put(ONLINE_NUM_MAX_WEB + "_" + accountId, String.valueOf(web));
        CACHE.put(ONLINE_NUM_MAX_MOBILE + "_" + accountId, String.valueOf(mobile));
    }

}
