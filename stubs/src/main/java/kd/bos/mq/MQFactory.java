// Stand-in message queue factory: publishers that hand each message to the consumer registered for region.queue (host.Host.publish).
package kd.bos.mq;

import host.Host;

public class MQFactory {
	private static final MQFactory INSTANCE = new MQFactory();

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return new MessagePublisher() {
			public void publish(Object message) {
				Host.publish(region, queue, message);
			}

			public void close() {
			}
		};
	}
}
