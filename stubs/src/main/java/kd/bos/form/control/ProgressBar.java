// Stand-in progress bar: each tick of its client timer goes to the progress listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
	private final List<ProgresssListener> progressListeners = new ArrayList<>();

	public void addProgressListener(ProgresssListener listener) {
		progressListeners.add(listener);
	}

	/** Host side: one tick of the timer. */
	public void fireProgress() {
		ProgressEvent e = new ProgressEvent(this);
		for (ProgresssListener l : new ArrayList<>(progressListeners)) {
			l.onProgress(e);
		}
	}
}
