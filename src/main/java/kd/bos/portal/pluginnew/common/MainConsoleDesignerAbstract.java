/*
 * Runs the main console form. After new data is created, it stores the scheme id and runtime
 * status in the page cache; in the new portal it also activates a tab chosen by a system
 * parameter, unless the request is opening an app. After binding, it opens the requested app, and
 * optionally a page that is still alive in the session. Before the form opens, it cancels the open
 * when the user lacks permission on the requested app. Subclasses decide through isNewPortal
 * whether the tab selection applies.
 */
package kd.bos.portal.pluginnew.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.widget.events.WidgetContainerDesignerListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public abstract class MainConsoleDesignerAbstract extends AbstractFormPlugin implements WidgetContainerDesignerListener{
    protected static Log logger = LogFactory.getLog(MainConsoleDesignerAbstract.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        //如果是带方案号传来的，就初始化方案号
        String schemeId = (String) getView().getFormShowParameter().getCustomParam("schemeId");
        if (schemeId != null) {
            getPageCache().put("switchschemeid", schemeId);
        }
        getPageCache().put("operationstatus", "runtime");
        if (isNewPortal()) {
            String isOpenPage = (String) getView().getFormShowParameter().getCustomParam("isOpenPage");
            String appNumber = (String) getView().getFormShowParameter().getCustomParam("appNumber");
            // When isOpenPage is true or any appNumber is present, afterBindData will open an app,
            // so the default tab selection is skipped.
            if (StringUtils.isNotEmpty(isOpenPage) && Boolean.parseBoolean(isOpenPage)) {
                return;
            }
            if (StringUtils.isNotEmpty(appNumber)) {
                return;
            }
            try {
                // The configured tab key is activated only if the "tabap" control has an item with
                // that key; otherwise "tabpageap" is activated. Failures are only logged.
                Object tabKey = SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
                Tab tab = getView().getControl("tabap");
                if (StringUtils.isNotBlank(tabKey) && tab != null && !CollectionUtils.isEmpty(tab.getItems())
                        && tab.getItems().stream().anyMatch(a -> a.getKey().equals(tabKey.toString()))) {
                    tab.activeTab(tabKey.toString());
                } else if (tab != null) {
                    tab.activeTab("tabpageap");
                }
            } catch (Exception e2) {
                logger.error(e2.getMessage());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String appNumber = (String) getView().getFormShowParameter().getCustomParam("appNumber");
        String isOpenPage = (String) getView().getFormShowParameter().getCustomParam("isOpenPage");
        String pageId = (String) getView().getFormShowParameter().getCustomParam("pageId");

        Map<String, Object> appParameter = null;
        // appParameter stays null when there is no appNumber or the app is unknown. A blank home
        // id shows a three-second tip and stops here.
        if (StringUtils.isNotBlank(appNumber)) {
            AppInfo app = AppMetadataCache.getAppInfo(appNumber);

            if (app != null) {
                // 判断应用的首页是否已配置
                String homeId = app.getHomeId();
                if (StringUtils.isBlank(homeId)) {
                    getView().showTipNotification(ResManager.loadKDString("应用首页没有配置，请配置后再试！",
                            "MainConsoleDesignerPlugin_0", "bos-portal-plugin"), 3000);
                    return;
                }

                appParameter = new HashMap<>();
                appParameter.put("view", getView());
                appParameter.put("appname", app.getName().getLocaleValue());
                appParameter.put("appmainnumber", app.getHomeNum());
            }
        }

        // Reopening a page needs isOpenPage true, an appNumber, a pageId and a resolved app. If
        // that page's view no longer exists in the session, nothing is opened, not even the app.
        if (StringUtils.isNotEmpty(isOpenPage) && Boolean.parseBoolean(isOpenPage)
                && StringUtils.isNotEmpty(appNumber) && StringUtils.isNotEmpty(pageId) && appParameter != null) {
            //如果页面没有关闭则继续打开页面
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            if (formView == null) {
                return;
            }
            OpenPageUtils.openAppAndPage(appNumber, pageId, appParameter, getView());
            return;
        }

        // Reached when no page is to be reopened; in that case only the app itself is opened.
        if (appParameter != null) {
            OpenPageUtils.openApp(appNumber, null, appParameter, getView());
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String appNumber = (String)((FormShowParameter)e.getSource()).getCustomParam("appNumber");
        // Only requests that carry an appNumber are checked. A failed check cancels the open with
        // a localized message.
        if (appNumber == null) {
            return;
        } else {
            boolean checkAppPermission = DevportalUtil.checkAppPermission(appNumber);
            if (!checkAppPermission) {
                e.setCancelMessage(ResManager.loadKDString("请通知管理员对该应用授权。",
                        "MainConsoleDesignerPlugin_1", "bos-portal-plugin"));
                e.setCancel(true);
            }
        }

    }

    public abstract boolean isNewPortal();
}
