/*
 * Reads login-page configuration and supports logging out. getLoginConfigValue asks the
 * configuration service only when isEnableLoginConfig finds the tenant property set. When the
 * feature is off, or the service returns an empty result, it reads the management centre through
 * LoginMCServiceUtil. getCache hands out the shared local cache that LogoUtils uses for logo URLs,
 * and loginOut makes the client open the logout address and records a logout log entry.
 */
package kd.bos.portal.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 多账套多语言登录页定制化管理工具类
 */
public class LoginConfigUtils {
    /**
     * 多语言资源所属项目
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * 获取MC DB数据
     */
    public static String getLoginConfigValue(IBasLoginConfigService basLoginConfigService ,String mcKey) {
        String configData = null;
        if(isEnableLoginConfig()){
            // The query always uses the zh_CN locale and isSynCommon 0, whatever the request
            // language.
            BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
            basLoginConfigParam.setLocaleid("zh_CN");
            basLoginConfigParam.setKey(mcKey);
            basLoginConfigParam.setIsSynCommon("0");
            BasLoginConfigParam configParam =basLoginConfigService.get(basLoginConfigParam);
            // A returned parameter without an id counts as not found.
            if(configParam != null && configParam.getId() != null){
                configData = configParam.getValue();
            }
        }
        // Reached both when the feature is off and when the stored value is null or empty; an
        // enabled tenant with no saved key still gets the management-centre value.
        if(StringUtils.isEmpty(configData)){
            configData = LoginMCServiceUtil.getMcData(mcKey);
        }
        return configData;
    }

    /**
     * 判断登录页定制化配置是否可用
     */
    public static boolean isEnableLoginConfig(){
        boolean isEnableLoginConfig = false;
        String enable_dataCenter_loginPage = SystemPropertyUtils.getProptyByTenant("enable_dataCenter_loginPage" , RequestContext.get().getTenantId());
        // Only the exact lower-case text true enables the feature; TRUE or a missing property
        // leave it off.
        if("true".equals(enable_dataCenter_loginPage)){
            isEnableLoginConfig = true;
        }
        return isEnableLoginConfig;
    }


    /**
     * 获取Tenant cache
     */
    public static LocalMemoryCache getCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        // The timeout is 3 * 60 * 60 * 2 = 21600 in the cache's own time unit, with at most 5000
        // entries; get-or-create by region and name gives every caller the same shared entries.
        info.setTimeout(3 * 60 * 60 * 2);
        info.setMaxItemSize(5000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("bos_portal_localcache", "custLoginConfig", info);
    }

    /**
     * 打开退出登录地址并记录退出日志
     */
    public static void loginOut(IFormView view){
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<String, String>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        // The client is told to open auth/logout.do through its openUrl action; the log entry
        // below is written right after the action is queued.
        proxy.addAction("openUrl", mpURL);

        //退出日志
        AppLogInfo appLogInfo = new AppLogInfo();
        // The context user id is text and is parsed as a long for the log record.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        // The operation name and description are localised resources from bos-portal-plugin.
        appLogInfo.setOpName(ResManager.loadKDString("退出", "PrivacyStatementOperationPlugin_2", BOS_PORTAL_PLUGIN));
        appLogInfo.setOpDescription(ResManager.loadKDString("退出成功", "PrivacyStatementOperationPlugin_3", BOS_PORTAL_PLUGIN));
        appLogInfo.setBizObjID("bos_user");
        appLogInfo.setBizAppID("83bfebc8000037ac");
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }
}
