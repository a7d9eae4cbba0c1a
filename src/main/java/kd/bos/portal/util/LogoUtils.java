/*
 * Chooses which logo image to show. getDefaultLogo picks a built-in image from the license mode
 * type, education mode and language, and getCustomLogo asks the tenant's main page facade service.
 * getLoginConfigLogo reads the top-left logo from the login configuration. It caches the result
 * per tenant, or per account when login configuration is enabled, in the shared cache from
 * LoginConfigUtils.
 */
package kd.bos.portal.util;

import java.util.Map;
import java.util.Objects;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.IMainPageFacadeService;
import kd.bos.login.utils.FrameCommonUtls;
import kd.bos.login.utils.ModeTypeUtils;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

public class LogoUtils {

	private static Log logger = LogFactory.getLog(LogoUtils.class);

	private static final String URL_CACHE_KEY = "_custom_logo_url_";


	public static String getDefaultLogo() {
		String logoImage;
		Lang lang = RequestContext.get().getLang();
		ILicenseService licenseService =(ILicenseService) ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// Mode types 1 and 2 are tested before education mode, so they take precedence; Chinese
		// means simplified or traditional, and any other language gets the English or abbreviated
		// image.
		if(modelType == 1) {
			logoImage = "/images/pc/other/logo_single_357_64.png";
		}else if (modelType == 2) {
			if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
				logoImage = "/images/pc/other/logo_qjb_cn_310_64.png";
			} else {
				logoImage = "/images/pc/other/logo_qjb_en_398_64.png";
			}
		}else if (ModeTypeUtils.isEducation()) {
			logoImage = "/images/pc/other/logo_1280_288.png";
		}else{
			if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
				logoImage = "/images/pc/other/logo_ccs_cn_242_72.png";
			} else {
				logoImage = "/images/pc/other/logo_ccs_abbr_278_72.png";
			}
		}
		return logoImage;
	}

	public static String getCustomLogo() {
		String url = null;
		IMainPageFacadeService service = FrameCommonUtls.getFacadeService(RequestContext.get().getTenantId());
		// Returns null when there is no facade service for the tenant.
		if (service != null) {
			url = service.getLogoUrl();
		}
		return url;
	}

	public static String getLoginConfigLogo() {
		// The key is the prefix plus the tenant id, replaced by the account id when login
		// configuration is enabled, so the data centres of one tenant get separate entries.
		String cacheKey = URL_CACHE_KEY + RequestContext.get().getTenantId();
		if(LoginConfigUtils.isEnableLoginConfig()){
			cacheKey =   URL_CACHE_KEY + RequestContext.get().getAccountId();
		}
		String  urlFromLocalCache = StringUtils.getStringValue(LoginConfigUtils.getCache().get(cacheKey));
		// 本地缓存中存在则直接返回
		logger.info("从本地缓存获取数据="+urlFromLocalCache);
		// An empty string cached for a missing logo is non-null and is returned here too, so the
		// configuration is not queried again until the entry expires.
		if(null != urlFromLocalCache){
			return  urlFromLocalCache;
		}
		//否则从管理中心读取数据
		String url= null;
		try {
			IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
			String urlFromMC = LoginConfigUtils.getLoginConfigValue(basLoginConfigService, "_tenant_login_config_values_");
			logger.info("从管理中心获取数据="+urlFromMC);
			// The value is JSON, and only lefttoplogoimg is used. An empty value returns null
			// without caching, so the next call queries again; a parse or service error is logged
			// and also returns null uncached.
			if (StringUtils.isNotEmpty(urlFromMC)){
				Map<String, String> dataMap = (Map) SerializationUtils.fromJsonString(urlFromMC, Map.class);
				if (!Objects.isNull(dataMap)) {
					url = dataMap.get("lefttoplogoimg");
					// 写入本地缓存，空值也缓存，避免频繁查询mc
					updateCacheValue(cacheKey,url);
					return url;
				}
				return null;
			}
		} catch (Exception e) {
			logger.error("getLoginConfigLogo error",e);
		}
		return url;
	}

	private static void updateCacheValue(String key, String url) {
		if (StringUtils.isEmpty(key))
			return;
		LocalMemoryCache cache = LoginConfigUtils.getCache();
		if (Objects.isNull(cache)) {
			return;
		}
		cache.remove(key);
		// null is stored as an empty string so that the missing logo is remembered.
		cache.put(key, (url == null) ? "" : url);
	}

}
