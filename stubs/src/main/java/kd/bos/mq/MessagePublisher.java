// Stand-in message publisher.
package kd.bos.mq;

public interface MessagePublisher {
	void publish(Object message);

	void close();
}
