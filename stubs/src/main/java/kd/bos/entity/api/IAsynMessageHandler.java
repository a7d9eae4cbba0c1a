// Stand-in async message handler: turns a message into push messages for the client.
package kd.bos.entity.api;

import java.util.List;

import kd.bos.dataentity.message.PushMessage;

public interface IAsynMessageHandler {
	List<PushMessage> handle(AsynMessage message);
}
