/*
 * A web API entry point that removes cached message-push entries for the accounts given in the
 * request. Entries live in the distributed cache "MEASSGEPUSH", keyed by cluster name, account id
 * and "_msgPush". msgCode is only logged.
 */
package kd.bos.portal.pluginnew;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 消息推送缓存清除接口
 */
public class MessagePushDeletePlugin extends AbstractTreeListPlugin implements IBillWebApiPlugin {

	private static Log logger = LogFactory.getLog(MessagePushDeletePlugin.class);

	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH",
            new DistributeCacheHAPolicy(true,true));

	/**
	 * Fails only when accountIds is blank; otherwise it splits on commas and removes one cache
	 * entry per piece, for example "a,b" removes two keys, and it reports success. Pieces are not
	 * trimmed, so " b" gives a different key than "b".
	 */
	public ApiResult doCustomService(Map<String, Object> params) {
		String msgCode = (String) params.get("msgCode"); // 消息码
		String accountIds = (String) params.get("accountIds"); // 数据中心,逗号分隔
		logger.info(String.format("MessagePushDeletePlugin.doCustomService.msgCode:%s,accountIds:%s", msgCode, accountIds));
		// 数据中心为空
		if (StringUtils.isBlank(accountIds)) {
			return ApiResult.fail(ResManager.loadKDString("消息推送失败,数据中心参数为空", "MessagePushDeletePlugin_0", "bos-portal-plugin", new Object[0]));
		}
		String[] accountIdArray = accountIds.split(",");
		for (String accountId : accountIdArray) {
			cacheRemove(accountId);
		}
		return ApiResult.success(ResManager.loadKDString("消息推送删除成功", "MessagePushDeletePlugin_1", "bos-portal-plugin", new Object[0]));		
	}

	/**
	 * 缓存删除
	 */
	private void cacheRemove(String accountId) {
		// The key joins cluster name and account id with no separator, for example cluster "c1"
		// and account "9" give "c19_msgPush".
		cache.remove(Instance.getClusterName() + accountId + "_msgPush");
	}
}
