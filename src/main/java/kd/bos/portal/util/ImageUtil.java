/*
 * Converts image paths between relative and absolute forms. A fixed list of built-in images gets
 * special treatment. getFullImageUrl leaves those images relative, getStaticResourceFullImageUrl
 * makes only those images absolute against the domain context URL, and getCurrentUserAvatarPath
 * falls back to the first of them.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

/**
 * @Description 处理图像Url绝对化和相对化
 *
 */
public class ImageUtil {
	
	/**
	 * Entries must match exactly, with a leading slash and no version suffix, because contains
	 * compares whole strings.
	 */
	private static List<String> staticImage = new ArrayList<String>();
	
	static{
		staticImage.add("/images/pc/emotion/default_person_82_82.png");
		staticImage.add("/icons/pc/other/superAdministrators_38_38.png");
		staticImage.add("/private/universe_ad.png");
		staticImage.add("/private/super_ad.png");
		staticImage.add("/private/audit_ad.png");
		staticImage.add("/private/safe_ad.png");
	}
	
	public static String removeVersion(String imageUrl) {
		if (imageUrl == null){
			return null;
		}
		String newUrl = imageUrl;
		// Cuts at the version marker: /a.png?v=3 becomes /a.png, and /a.png?x=1&v=2 becomes
		// /a.png?x=1. Both checks use the original URL, so when both markers occur the &v= cut
		// wins, and a marker at index 0 is ignored.
		if(imageUrl.indexOf("?v=") > 0){
			newUrl = imageUrl.substring(0, imageUrl.indexOf("?v="));
		}
		if(imageUrl.indexOf("&v=") > 0){
			newUrl = imageUrl.substring(0, imageUrl.indexOf("&v="));
		}
		return newUrl;
	}
	
	public static String getFullImageUrl(String avatarPath) {
		// avatarPath must be non-null. The lower-cased http test also covers https; such URLs and
		// the listed static images come back unchanged, and every other path goes through
		// UrlService.getCheckAuthImageUrl.
		if(!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")){
			if(!staticImage.contains(avatarPath)){
				avatarPath = UrlService.getCheckAuthImageUrl(avatarPath);
			}
		}
		return avatarPath;
	}
	
	public static String getStaticResourceFullImageUrl(String avatarPath) {
		// Paths not in the static list are returned unchanged.
		if (staticImage.contains(avatarPath)) {
			String domainUrl = UrlService.getDomainContextUrl();
			avatarPath = RevProxyUtil.removeSlash(domainUrl) + avatarPath;
		}
		return avatarPath;
	}

	public static String getCurrentUserAvatarPath(boolean isGetFullPath) {
		long userId = RequestContext.get().getCurrUserId();
		Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), isGetFullPath);
		if (!CollectionUtils.isEmpty(userAvatarPathMap)) {
			String imgURL = userAvatarPathMap.get(userId);
			// A missing map, a missing entry or a blank path all yield the default person image.
			return StringUtils.isBlank(imgURL) ? "/images/pc/emotion/default_person_82_82.png" : imgURL;
		} else {
			return "/images/pc/emotion/default_person_82_82.png";
		}
	}

}
