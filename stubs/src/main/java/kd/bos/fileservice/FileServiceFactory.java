// Stand-in file service factory: the attachment and the image file services.
package kd.bos.fileservice;

public class FileServiceFactory {
	private static final FileService ATTACHMENTS = new FileService();

	private static final FileService IMAGES = new FileService();

	public static FileService getImageFileService() {
		return IMAGES;
	}

	public static FileService getAttachmentFileService() {
		return ATTACHMENTS;
	}
}
