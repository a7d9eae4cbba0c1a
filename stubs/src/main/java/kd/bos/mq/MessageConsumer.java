// Stand-in message queue consumer.
package kd.bos.mq;

public interface MessageConsumer {
	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
