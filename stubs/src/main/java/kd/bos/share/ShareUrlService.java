// Stand-in share link service: a link to a bill for a time, kept in store bos_shareurl (token, formid, pkid, userid, lang, accountid, expire).
package kd.bos.share;

import java.util.UUID;

import host.Store;

public class ShareUrlService {
	public static String createShareUrl(String formId, String pkId, int validTime, String userId, String lang, String accountId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		Store.put("bos_shareurl", "token", token, "formid", formId, "pkid", pkId, "userid", userId, "lang", lang,
				"accountid", accountId, "expire", new java.util.Date(System.currentTimeMillis() + validTime * 1000L));
		return kd.bos.url.UrlService.getDomainContextUrl() + "/share.html?formId=" + formId + "&pkId=" + pkId
				+ "&accountId=" + accountId + "&token=" + token;
	}
}
