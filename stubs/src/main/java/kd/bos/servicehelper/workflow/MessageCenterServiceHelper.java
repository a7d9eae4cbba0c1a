// Stand-in message centre: a user's to-do tasks and unread messages from the store, card options with their counts, cached top message ids (distributed cache "msgcenter").
package kd.bos.servicehelper.workflow;

import kd.bos.cache.CacheFactory;

public class MessageCenterServiceHelper {
	/** A user's to-do tasks (wf_task: user, title, content, time, handlestate, handled), newest first, at most count. */
	public static java.util.List<java.util.Map<String, Object>> getToHandleTasksMessage(Long userId, int count) {
		return top(host.Store.find("wf_task", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("user", "=", userId),
				new kd.bos.orm.query.QFilter("handled", "!=", Boolean.TRUE) }, "time desc"), count, "time", "handlestate");
	}

	/** A user's unread messages (wf_msg_message: user, title, content, createdate, read), newest first, at most count. */
	public static java.util.List<java.util.Map<String, Object>> getUnReadMessage(String userId, int count) {
		return top(host.Store.find("wf_msg_message", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("user", "=", Long.valueOf(userId)),
				new kd.bos.orm.query.QFilter("read", "!=", Boolean.TRUE) }, "createdate desc"), count, "createdate", "handlestate");
	}

	private static java.util.List<java.util.Map<String, Object>> top(java.util.List<kd.bos.dataentity.entity.DynamicObject> rows, int count, String... more) {
		java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
		for (kd.bos.dataentity.entity.DynamicObject r : rows.subList(0, Math.min(count, rows.size()))) {
			java.util.Map<String, Object> m = new java.util.HashMap<>();
			m.put("id", r.getPkValue());
			m.put("title", r.get("title"));
			m.put("content", r.get("content"));
			for (String f : more) {
				m.put(f, r.get(f));
			}
			out.add(m);
		}
		return out;
	}

	/** The message kinds a message centre card can show, with the user's count of each: to-do tasks (wf_task) and unread messages (wf_msg_message). */
	public static java.util.List<java.util.Map<String, Object>> getMsgCenterCardOptions(String userId) {
		java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
		out.add(option("toHandle", "待办任务", "wf_task", getToHandleTasksMessage(Long.valueOf(userId), Integer.MAX_VALUE).size()));
		out.add(option("unRead", "未读消息", "wf_msg_message", getUnReadMessage(userId, Integer.MAX_VALUE).size()));
		return out;
	}

	private static java.util.Map<String, Object> option(String id, String name, String billFormId, int count) {
		java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
		m.put("id", id);
		m.put("name", name);
		m.put("billFormId", billFormId);
		m.put("count", count);
		return m;
	}

	public static void clearMsgPersonalTopIdsCache(Long userId) {
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("msgcenter").remove("toppedids", String.valueOf(userId));
	}

	/** The notice the signed-in user gets: counts of to-do tasks and unread messages. */
	public static java.util.Map<String, Object> sendNoticeMessageByLoginUser(long userId) {
		java.util.Map<String, Object> out = new java.util.HashMap<>();
		out.put("taskCount", getToHandleTasksMessage(userId, Integer.MAX_VALUE).size());
		out.put("msgCount", getUnReadMessage(String.valueOf(userId), Integer.MAX_VALUE).size());
		return out;
	}

	/** Recounts the users' badges (unread messages + to-do tasks), kept in cache "msgcenter" type "badge". */
	public static void updateBadgeCount(java.util.List<Long> userIds) {
		for (Long userId : userIds) {
			java.util.Map<String, Object> n = sendNoticeMessageByLoginUser(userId);
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("msgcenter").put("badge", String.valueOf(userId),
					String.valueOf((Integer) n.get("taskCount") + (Integer) n.get("msgCount")));
		}
	}
}
