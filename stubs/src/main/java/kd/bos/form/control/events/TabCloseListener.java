// Stand-in tab close listener.
package kd.bos.form.control.events;

public interface TabCloseListener {
	void tabClose(TabCloseEvent evt);
}
