// Stand-in attachment service: copies uploaded temp files to the attachment file service and builds download URLs.
package kd.bos.servicehelper;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

public class AttachmentServiceHelper {
	/** Copies a temp file to the attachment file service; returns its path there. */
	public static String saveTempToFileService(String tempUrl, String appId, String formId, String uid, String fileName) {
		InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
		if (in == null) {
			throw new IllegalArgumentException("no temp file " + tempUrl);
		}
		RequestContext rc = RequestContext.get();
		String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), uid, fileName);
		return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
	}

	/** The download URL of a path, with the signed-in session's key appended. */
	public static String getEncreptURL(String url) {
		return UrlService.getDomainContextUrl() + url + (url.contains("?") ? "&" : "?") + "kdedcba=" + RequestContext.get().getGlobalSessionId();
	}
}
