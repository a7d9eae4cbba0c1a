/*
 * Fetches user-centre activities on a pool thread and pushes them to the browser's root page as a
 * form command; the caller never waits for the push or sees a failure.
 */
package kd.bos.portal.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageBuilder;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.message.PushMessageType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.threads.ThreadPools;

/**
 * 门户消息：异步推送用户中心的活动消息到根页面
 */
public class PortalMessageUtils {

	private static final Log logger = LogFactory.getLog(PortalMessageUtils.class);

	/**
	 * Reads the user centre's current activities off the request thread and, when there are any,
	 * pushes them to the root page as a "showActivity" action for the app (null: the home page).
	 */
	public static void showActivityMessageAsync(String rootPageId, String appNum) {
		// Runs on a pool thread so the request does not wait; only the two ids are carried into
		// the task.
		ThreadPools.executeOnce("showActivityMessage", () -> {
			try {
				Map<String, Object> resp = UserCenterCardUtil.getUsercenterActivity();
				Object data = resp == null ? null : resp.get("data");
				// Nothing is pushed when there is no response or data, when data is an empty
				// collection or map, or when it is a map whose list entry is an empty collection.
				if (data == null || (data instanceof Collection && ((Collection<?>) data).isEmpty())
						|| (data instanceof Map && ((Map<?, ?>) data).isEmpty())
						|| (data instanceof Map && ((Map<?, ?>) data).get("list") instanceof Collection && ((Collection<?>) ((Map<?, ?>) data).get("list")).isEmpty())) {
					return;
				}
				Map<String, Object> param = new HashMap<>(2);
				param.put("appNum", appNum);
				param.put("activities", data);
				Map<String, Object> action = new HashMap<>(2);
				// The client receives {a: showActivity, p: {appNum, activities}}; appNum may be
				// null.
				action.put("a", "showActivity");
				action.put("p", param);
				PushMessage message = PushMessageBuilder.create().body(SerializationUtils.toJsonString(action)).to(rootPageId)
						.range(PushMessageRange.RootPage).id(rootPageId).type(PushMessageType.FormCommand).build();
				PushMessagePublisher.sendPushMessage(message);
			} catch (Exception e) {
				// Errors stop only this push and are logged, never rethrown.
				logger.error("showActivityMessageAsync error", e);
			}
		});
	}
}
