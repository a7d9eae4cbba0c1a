/*
 * Control, callback and cache keys for the quick-launch card, such as the add button, icon
 * prefixes and cached launch info.
 */
package kd.bos.portal.constant;

public interface QuickLaunchConst {
    String BTN_ADDNEW = "addbtn";
    String ICON_PREFIX = "iconap";
    String ICON_DEL_PREFIX = "icon_del";
    String CALLBACK_QUICKLAUNCHCONFIG = "quickLaunchConfigCallBack";
    String CACHE_NEWICONINDEX = "cache_newIconIndex";
    String CACHE_QUICKLAUNCHINFO = "cache_quickLaunchInfo";
}
