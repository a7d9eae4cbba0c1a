/*
 * Enumerates help-related location codes, each paired with a localizable display name made from a
 * Chinese default text, a resource key and the resource project name.
 */
package kd.bos.sysint.servicehelper.constant;

import kd.bos.portal.model.MultiLangEnumBridge;

public enum LocationConst {

    SEARCH("search", new MultiLangEnumBridge("搜索", "LocationConst_0", Constants.BOS_SYSINTEG_SERVICEHELPER)),
    PAGE_HELP("pageHelp",
        new MultiLangEnumBridge("页面级帮助", "LocationConst_1", Constants.BOS_SYSINTEG_SERVICEHELPER)),
    APP_HELP("appHelp",
        new MultiLangEnumBridge("应用级帮助", "LocationConst_2", Constants.BOS_SYSINTEG_SERVICEHELPER)),
    NEW_FEATURES_HELP("newFeaturesHelp",
        new MultiLangEnumBridge("新特性帮助", "LocationConst_3", Constants.BOS_SYSINTEG_SERVICEHELPER));

    private String code;

    private MultiLangEnumBridge bridge;

    LocationConst(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Returns the string identifier, e.g. PAGE_HELP gives "pageHelp".
     */
    public String code() {
        return this.code;
    }

    /**
     * Holds the resource project name that every bridge above is created with.
     */
    private static class Constants {
        private static final String BOS_SYSINTEG_SERVICEHELPER = "bos-sysinteg-servicehelper";

    }

}
