// Stand-in log factory: logs through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		Logger l = LoggerFactory.getLogger(name);
		return new Log() {
			public void info(String msg) { l.info(msg); }
			public void info(String msg, Object... args) { l.info(msg, args); }
			public void warn(String msg) { l.warn(msg); }
			public void debug(String msg) { l.debug(msg); }
			public void error(String msg) { l.error(msg); }
			public void error(Throwable t) { l.error(String.valueOf(t), t); }
			public void error(String msg, Throwable t) { l.error(msg, t); }
			public void error(String msg, Object... args) { l.error(msg, args); }
		};
	}
}
