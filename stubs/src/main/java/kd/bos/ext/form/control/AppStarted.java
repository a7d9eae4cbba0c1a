// Stand-in getting-started help panel: keeps its "get more" listeners; its data arrives through invokeControlMethod.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.AppStartedListener;
import kd.bos.form.control.Control;

public class AppStarted extends Control {
	private final List<AppStartedListener> getMoreListeners = new ArrayList<>();

	public void addGetMoreListener(AppStartedListener listener) {
		getMoreListeners.add(listener);
	}
}
