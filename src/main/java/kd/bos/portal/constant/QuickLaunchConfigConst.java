/*
 * Control, cache, callback and form keys for the quick-launch configuration form, including launch
 * type values for menu, app and link.
 */
package kd.bos.portal.constant;

public interface QuickLaunchConfigConst {
    /**
     * Cache keys share the "cache_" prefix and hold the selected app and menu, icons, link fields
     * and the menu node list.
     */
    String CACHE_SEL_APPID = "cache_sel_appId";
    String CACHE_SEL_MENUID = "cache_sel_menuId";
    String CACHE_MENUICON = "cache_menuicon";
    String CACHE_LINKURL = "cache_linkUrl";
    String CACHE_LINKTITLE = "cache_linkTitle";
    String CACHE_LINKICON = "cache_linkIcon";
    String CACHE_MENUNODELIST = "cache_menuNodeList";
    String ICON_MENU = "icon_menu";
    String ICON_LINK = "icon_link";
    String TXT_URL = "url";
    String TXT_TITLE = "title";
    String BTN_OK = "btnok";
    String BTN_CANCEL = "btncancel";
    String TAB_MAIN = "tabap";
    String TABPG_APPFUNC = "tabpage_appfunc";
    String TABPG_LINK = "tabpage_link";
    /**
     * LAUNCHTYPE is followed by three launch kinds: menu, app and link.
     */
    String LAUNCHTYPE = "launchType";
    String LAUNCHTYPE_MENU = "launchType_menu";
    String LAUNCHTYPE_APP = "launchType_app";
    String LAUNCHTYPE_LINK = "launchType_link";
    String CALLBACK_MENU = "callback_menu";
    String CALLBACK_LINK = "callback_link";
    String TREE_CLOUDAPPMENU = "tree_cloudappmenu";
    String TREE_MENU1 = "tree_menu1";
    String FORM_PICSEL = "ide_pictureselector";
    String FORM_QUICKLAUNCHCONFIG = "bos_quicklaunchconfig";
    String LISTBOX = "listboxap";
}
