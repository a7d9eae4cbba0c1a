// Stand-in listener of progress bar ticks (the platform's spelling).
package kd.bos.form.control.events;

public interface ProgresssListener {
	void onProgress(ProgressEvent evt);
}
