// Stand-in application start hook: the host starts each registered one.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
	void start();
}
