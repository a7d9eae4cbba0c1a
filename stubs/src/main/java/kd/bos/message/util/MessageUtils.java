// Stand-in message sending: keeps each message sent, one bos_msg_sent row per receiver (user, type, title, content).
package kd.bos.message.util;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageUtils {
	public static void sendMessage(MessageInfo info) {
		for (Long userId : info.getUserIds()) {
			host.Store.put("bos_msg_sent", "user", userId, "type", info.getType(), "title", info.getTitle(), "content", info.getContent());
		}
	}
}
