// Stand-in attachment panel: shows bound files and tells upload listeners of uploads and removals.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public void bindData(List<Map<String, Object>> files) {
		state.put("files", new ArrayList<>(files));
	}

	/** Host side: files uploaded (upload, then afterUpload). */
	public void fireUpload(Object[] files) {
		UploadEvent e = new UploadEvent(this, files);
		new ArrayList<>(uploadListeners).forEach(l -> l.upload(e));
		new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(e));
	}

	/** Host side: files removed (remove, then afterRemove). */
	public void fireRemove(Object[] files) {
		UploadEvent e = new UploadEvent(this, files);
		new ArrayList<>(uploadListeners).forEach(l -> l.remove(e));
		new ArrayList<>(uploadListeners).forEach(l -> l.afterRemove(e));
	}
}
