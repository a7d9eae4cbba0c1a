// Stand-in file service extension: maps a stored path to its real path (the stand-in keeps files under their own path).
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
	public static AttachFileServiceExt getAttachFileServiceExt() {
		return new AttachFileServiceExt();
	}

	public static class AttachFileServiceExt {
		public String getRealPath(String path) {
			return path;
		}
	}
}
