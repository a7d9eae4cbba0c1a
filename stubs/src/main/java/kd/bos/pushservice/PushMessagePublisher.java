// Stand-in push service: keeps each pushed message in store entity bos_pushmessage (range, target: session, page or socket id, body).
package kd.bos.pushservice;

import java.util.List;

import host.Store;
import kd.bos.dataentity.message.PushMessage;

public class PushMessagePublisher {
	public static void sendPushMessage(PushMessage message) {
		Store.put("bos_pushmessage", "range", String.valueOf(message.getRange()), "target", message.getTo(), "body", message.getBody());
	}

	/** The message goes to each of the given web sockets. */
	public static void sendPushMessage(List<String> webSocketIds, PushMessage message) {
		for (String ws : webSocketIds) {
			Store.put("bos_pushmessage", "range", "WebSocket", "target", ws, "body", message.getBody());
		}
	}
}
