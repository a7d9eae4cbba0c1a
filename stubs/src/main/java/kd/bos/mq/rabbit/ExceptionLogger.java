// Stand-in message queue error log: logs through slf4j.
package kd.bos.mq.rabbit;

import org.slf4j.LoggerFactory;

public class ExceptionLogger {
	public static void log(String msg, Throwable t) {
		LoggerFactory.getLogger(ExceptionLogger.class).error(msg, t);
	}
}
