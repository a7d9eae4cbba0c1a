// Stand-in upload listener: told of files uploaded to and removed from an attachment panel (Host.upload/removeUpload).
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent e) {
	}

	default void afterUpload(UploadEvent e) {
	}

	default void remove(UploadEvent e) {
	}

	default void afterRemove(UploadEvent e) {
	}
}
