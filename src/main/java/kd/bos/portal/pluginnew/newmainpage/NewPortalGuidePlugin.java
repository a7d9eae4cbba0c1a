/*
 * Drives the dialog that introduces the new portal. Once the data is created, it fills the header
 * background, title and message from the caller's custom parameters and picks a button set. The ok
 * button shows when isStart is true; otherwise use-now and later show. Any button click records
 * the firstnewportal and usenewportal settings through NewPortalUtils. Use-now also asks the
 * client to show the guide built by MainPagePlugin and closes the dialog.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.plugin.MainPagePlugin;
import kd.bos.portal.util.NewPortalUtils;

/**
 * @Desc 新主页指引弹窗
 * */
public class NewPortalGuidePlugin extends AbstractFormPlugin {
    private static final String BTN_USENOW = "bar_usenow";
    private static final String BTN_CLOSE = "bar_close";
    private static final String BTN_LATER = "bar_later";
    private static final String BTN_OK = "bar_ok";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_USENOW,BTN_CLOSE,BTN_LATER,BTN_OK});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
         // The custom parameter map is read directly, so the caller is expected to open this form
         // with custom parameters set.
         Map<String,Object> customMap = this.getView().getFormShowParameter().getCustomParams();
       //顶部背景图
       Object imageUrl =  customMap.get("imageUrl");
       // The image, title and content are each optional; an absent key leaves that control as
       // designed.
       if(imageUrl != null){
           Container container = (Container) this.getControl("flexpanelap2");
           container.setBackgroundImg(imageUrl.toString());
       }
       //标题
       Object title =  customMap.get("title");
       if(title != null){
           Html htmlMsg = (Html) this.getView().getControl("title");
           htmlMsg.setConent(title.toString());
       }
       //内容
       Object content =  customMap.get("content");
       if(content != null){
           Html htmlMsg = (Html) this.getView().getControl("message");
           htmlMsg.setConent(content.toString());
       }

        Object isStart = customMap.get("isStart");
        // isStart is read as text, so only "true" in any letter case hides ok. A missing or other
        // value hides use-now and later instead.
        if (isStart != null && Boolean.parseBoolean(isStart.toString())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_OK});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_USENOW,BTN_LATER});
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        if(BTN_USENOW.equals(key)){
            showGuide();
            this.getView().close();
        }

        // This runs for every registered button, including close and later, so any click saves
        // both settings as true.
        NewPortalUtils.saveCommonSetting("firstnewportal", true);
        NewPortalUtils.saveCommonSetting("usenewportal", true);
    }

    private void showGuide(){
        // The guide data is built from the main view, but the showGuide action is sent through
        // this dialog's client proxy.
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> guideItems = MainPagePlugin.getNewPortalGuideData(this.getView().getMainView());
        proxy.addAction("showGuide", guideItems);
    }

}
