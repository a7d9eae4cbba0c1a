/*
 * Groups app numbers under three brand entries, each holding a dash-joined app list, fixed logo
 * paths per language and a multi-language login source label. The static lookups split an entry's
 * list on "-" and compare the given number exactly, then read that entry's logo or label. The
 * mainland and English logo getters first ask getDefaultLogo, which tries the tenant's shared
 * login config logo and then the new-portal default logo, and fall back to the fixed path when it
 * returns null. getAppNumbers and getAllAppNumbers return null when the tenant has turned brand
 * upgrade off.
 */
package kd.bos.portal.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.portal.util.LogoUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 品牌升级：应用与对应的logo、登录来源字样
 * **/
public enum BrandUpEnum {
    /**
     * Arguments: dash-joined app numbers, mainland, English and traditional Chinese logo paths,
     * and the login source label bridge.
     */
    EIP("iscb", "/images/pc/other/logo_jcpt_378_72.png",
            "/images/pc/other/logo_jcpt_en_442_72.png",
            "",
            new MultiLangEnumBridge("金蝶云苍穹集成平台", "BrandUpEnum_0", Constants.BOS_PORTAL_PLUGIN)
    ),
    /**
     * Splitting "wf-bpm-bec" on "-" gives three app numbers: wf, bpm and bec.
     */
    WFS("wf-bpm-bec", "/images/pc/other/logo_lcpt_378_72.png",
            "/images/pc/other/logo_lcpt_en_408_72.png",
            "",
            new MultiLangEnumBridge("金蝶云苍穹流程平台", "BrandUpEnum_1", Constants.BOS_PORTAL_PLUGIN)
    ),
    BSC("bcc-bea", "/images/pc/other/logo_qklpt_350_72.png",
            "/images/pc/other/logo_qklpt_en_454_72.png",
            "",
            new MultiLangEnumBridge("金蝶云苍穹区块链平台", "BrandUpEnum_2", Constants.BOS_PORTAL_PLUGIN)
    );

    private BrandUpEnum(String apps, String imgUrl, String enImgurl, String twImgurl, MultiLangEnumBridge bridge) {
        this.apps = apps;
        this.imgUrl = imgUrl;
        this.enImgurl = enImgurl;
        this.twImgurl = twImgurl;
        this.bridge = bridge;
    }

    private String apps;
    private String imgUrl;
    private String enImgurl;
    private String twImgurl;
    private MultiLangEnumBridge bridge;

    /**
     * 获得繁体图片位置
     *
     * @return 图片位置
     */
    public String getTwImgurl() {
        // Returns the fixed path directly, without the tenant or new-portal logo lookup used by
        // the other two logo getters.
        return twImgurl;
    }

    /**
     * 获得英文图片位置
     *
     * @return 图片位置
     */
    public String getEnImgurl() {
        // A logo found by getDefaultLogo takes precedence over the fixed English path.
        String logoUrl = getDefaultLogo(Lang.en_US);
        return logoUrl == null ? enImgurl : logoUrl;
    }

    /**
     * 获得LoginSource字样
     *
     * @return LoginSource字样
     */
    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * 获取自身包含的应用ID
     *
     * @return APPID，字符串形，以-连接为一串
     */
    public String getApps() {
        return apps;
    }

    /**
     * 获得中国大陆图片位置
     *
     * @return 图片位置
     */
    public String getImgUrl() {
        String logoUrl = getDefaultLogo(Lang.zh_CN);
        return logoUrl == null ? imgUrl : logoUrl;
    }

    /**
     * 获取默认logo
     *
     * @param lang 语言
     * @return logo地址
     */
    private String getDefaultLogo(Lang lang) {
        // The tenant-shared config wins only when enabled and its logo is non-empty; otherwise
        // control falls through to the new-portal check.
        if (isUseTenantLoginConfig()) {
            String logoUrl = LogoUtils.getLoginConfigLogo();
            if (StringUtils.isNotEmpty(logoUrl)) {
                // 配置中的相对URL需转为完整的图片地址
                return UrlService.getImageFullUrl(logoUrl);
            }
        }
        //判断是否启用新门户
        boolean enableNewPortal = ParameterService.isSupportNewPortal();
        if (enableNewPortal) {
            return LogoUtils.getDefaultLogo();
        }
        return null;
    }

    /**
     * Holds the resource project name given to every entry's label bridge; the private constructor
     * keeps it from being instantiated elsewhere.
     */
    private static class Constants {
        public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

        private Constants() {
        }
    }

    /**
     * 类方法，获取实际应用ID
     *
     * @param appNumber 云切换专用的ID
     * @return 应用ID列表
     */
    public static List<String> getAppNumbers(String appNumber) {
        // Null is returned when brand upgrade is off, the input is empty, or no entry matches.
        if (getIsDisableBrandUp()) {
            //关闭品牌升级直接返回NULL
            return null;
        }
        if (StringUtils.isEmpty(appNumber)) {
            return null;
        }
        List<String> appNumberS = null;
        for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
            if (isExist(brandUpEnum, appNumber)) {
                // The LinkedList copy makes the fixed-size Arrays.asList result mutable; for "bpm"
                // the result is [wf, bpm, bec].
                appNumberS = new LinkedList<>(Arrays.asList(brandUpEnum.getApps().split("-")));
            }
        }
        return appNumberS;
    }

    /**
     * 类方法，获取所有的实际应用ID
     *
     * @return 应用ID列表
     */
    public static List<String> getAllAppNumbers() {
        if (getIsDisableBrandUp()) {
            //关闭品牌升级直接返回NULL
            return null;
        }
        // Collects every entry's apps in declaration order: iscb, wf, bpm, bec, bcc, bea.
        List<String> appNumberS = new LinkedList<>();
        for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
            appNumberS.addAll(new LinkedList<>(Arrays.asList(brandUpEnum.getApps().split("-"))));
        }

        return appNumberS;
    }

    /**
     * 判断是否关闭品牌升级功能
     * @return 是否关闭
     */
    private static boolean getIsDisableBrandUp(){
        // Needs a current RequestContext; only a case-insensitive "true" disables brand upgrade,
        // and a missing property keeps it on.
        String isDisableBrandUp = SystemPropertyUtils.getProptyByTenant("cosmic_brandupgrade_restore", RequestContext.get().getTenantId());
        return isDisableBrandUp != null && Boolean.parseBoolean(isDisableBrandUp);
    }

    /**
     * 类方法 获取实际应用对应的小图标
     * @param appNumber 云切换专用Number
     * @return 图标位置
     */
    public static String getImgUrl(String appNumber) {
        // Does not consult the brand-upgrade switch; returns null for empty input or when no entry
        // matches.
        if (StringUtils.isEmpty(appNumber)) {
            return null;
        }
        String imgUrl = null;
        for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
            if (isExist(brandUpEnum, appNumber)) {
                // An empty language returns the mainland logo at once; zh_CN and zh_TW also use
                // the mainland getter, en_US and every other language the English one.
                String lang = Lang.get().toString();
                if (StringUtils.isEmpty(lang)) {
                    return brandUpEnum.getImgUrl();
                }
                switch (lang) {
                    case "zh_CN":
                        imgUrl = brandUpEnum.getImgUrl();
                        break;
                    case "zh_TW":
                        imgUrl = brandUpEnum.getImgUrl();
                        break;
                    case "en_US":
                        imgUrl = brandUpEnum.getEnImgurl();
                        break;
                    default:
                        imgUrl = brandUpEnum.getEnImgurl();
                        break;
                }
            }
        }

        return imgUrl;
    }

    /**
     * 获取辅助字样，LoginSource
     * @param appNumber 云切换专用Number
     * @return 辅助字样
     */
    public static String getLoginSourceTypeValue(String appNumber) {
        // Returns the first matching entry's label in the current language, or null if none
        // matches; a null appNumber matches nothing because equals(null) is false.
        for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
            if (isExist(brandUpEnum, appNumber)) {
                return brandUpEnum.getLoginSourceTypeValue();
            }
        }
        return null;
    }

    /**
     * 判断应用编码是否属于该品牌包含的应用
     */
    public static boolean isExist(BrandUpEnum brandUpEnum, String appNumber) {
        // Exact, case-sensitive match on each part, so "bpm" matches WFS but "wf-bpm" matches
        // nothing.
        for (String app : brandUpEnum.getApps().split("-")) {
            if (app.equals(appNumber)) {
                return true;
            }
        }
        return false;
    }

    /***
     * 根据不同语言获取语言包
     * @return 返回相应语言下的 loginSourceType属性
     */
    public String getLoginSourceTypeValue() {
        return this.bridge.loadKDString();
    }

    private static boolean isUseTenantLoginConfig() {
        // Tolerates a missing RequestContext by passing a null tenant id; a missing or non-"true"
        // property turns the shared config off.
        String tenantId = RequestContext.get() == null ? null : RequestContext.get().getTenantId();
        String value = SystemPropertyUtils.getProptyByTenant(
                "tenant.login.config.share_to_cosmic", tenantId
        );
        return Boolean.parseBoolean(value);
    }
}
