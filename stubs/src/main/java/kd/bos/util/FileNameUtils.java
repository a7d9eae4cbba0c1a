// Stand-in file name helper: where an attachment of a tenant and account is kept.
package kd.bos.util;

public class FileNameUtils {
	public static String getAttachmentFileName(String tenantId, String accountId, String uuid, String fileName) {
		return "/" + tenantId + "/" + accountId + "/attachments/" + uuid + "/" + fileName;
	}
}
