// Stand-in logger interface.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void info(String msg, Object... args);

	void warn(String msg);

	void debug(String msg);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);

	void error(String msg, Object... args);
}
