/*
 * Shows the reminder dialog that offers the new portal. It sets a fixed header image and a
 * localized title. Its message is built from six localized bullet lines joined with <br/>. Use-now
 * refreshes the portal through NewPortalUtils with the flag true. Close or later instead marks the
 * global session with tempnewportal. On the user's first login, close or later also clears the
 * first-login flag and asks the client to show the home page guide built by MainPagePlugin.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.plugin.MainPagePlugin;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;

/**
 * @Desc 新主页提醒弹窗
 * */
public class NewPortalTipsPlugin extends AbstractFormPlugin {
    private static final String BTN_USENOW = "bar_usenow";
    private static final String BTN_CLOSE = "bar_close";
    private static final String BTN_LATER = "bar_later";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_USENOW,BTN_CLOSE,BTN_LATER});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
       Container container = (Container) this.getControl("flexpanelap2");
       container.setBackgroundImg("/images/pc/other/jcfw_368_96.png");

        // The title is set as a model value, while the message is written straight into the Html
        // control as markup.
        this.getModel().setValue("title",ResManager.loadKDString("新体验，更贴心", "NewPortalTipsPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
        Html htmlMsg = (Html) this.getView().getControl("message");
        // The lines are joined with <br/> because the Html control takes markup; the last line has
        // no trailing break.
        htmlMsg.setConent(ResManager.loadKDString("• 导航栏支持下拉切换应用，多页签切换更高效", "NewPortalTipsPlugin_1", BOS_PORTAL_PLUGIN, new Object[0])+"<br/>"+
                        ResManager.loadKDString("• 应用页全局可触发，并添加最近打开记录", "NewPortalTipsPlugin_2", BOS_PORTAL_PLUGIN, new Object[0])+"<br/>"+
                        ResManager.loadKDString("• 待办和消息单独图标展示，使用更方便", "NewPortalTipsPlugin_3", BOS_PORTAL_PLUGIN, new Object[0])+"<br/>"+
                        ResManager.loadKDString("• 右侧工具栏扩展为整栏，常用网站随心放", "NewPortalTipsPlugin_4", BOS_PORTAL_PLUGIN, new Object[0])+"<br/>"+
                        ResManager.loadKDString("• 更丰富的表格样式配置，满足多场景查阅诉求", "NewPortalTipsPlugin_5", BOS_PORTAL_PLUGIN, new Object[0])+"<br/>"+
                        ResManager.loadKDString("• 更多右键便捷操作，等你来发现", "NewPortalTipsPlugin_6", BOS_PORTAL_PLUGIN, new Object[0])
        );
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        // Use-now neither sets the session marker nor checks first login; only close and later do.
        if(BTN_USENOW.equals(key)){
            NewPortalUtils.refreshPortal(this.getView(),true);
        }else if(BTN_CLOSE.equals(key) || BTN_LATER.equals(key) ){
            // The session marker is written before the first-login check, so it is set even when
            // no guide follows.
            this.setNewPortalFirstSession();
            long userId = RequestContext.get().getCurrUserId();
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            Boolean isFirstLogin = UserServiceHelper.isFirstLogin(userId);
            // The first-login flag is cleared before the guide action is queued, so the flag is
            // already updated however the guide is handled on the client.
            if (isFirstLogin) {
                UserServiceHelper.updateFirstLoginFlag(userId);
                Map<String, Object> guideItems = MainPagePlugin.getHomepageGuideData(this.getView().getMainView());
                proxy.addAction("showGuide", guideItems);
            }
        }
    }
    /**
     * 新门户提醒
     * */
    private void setNewPortalFirstSession() {
            SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "tempnewportal", "ok");
    }

}
