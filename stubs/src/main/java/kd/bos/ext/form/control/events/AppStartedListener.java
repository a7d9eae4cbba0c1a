// Stand-in listener of the getting-started help panel.
package kd.bos.ext.form.control.events;

public interface AppStartedListener {
}
