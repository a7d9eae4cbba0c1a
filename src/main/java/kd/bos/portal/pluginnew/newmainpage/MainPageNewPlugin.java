/*
 * Main page plugin for the new portal. It reports itself as the new portal and names its own user
 * icon key. setSlideBill registers four slide-out forms by sending one setSlideBillFormId action
 * per form through the client proxy. It then updates the home page tab control's metadata.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.portal.pluginnew.common.MainPageAbstract;

/**
 * @Desc 门户主页面
 */
public class MainPageNewPlugin extends MainPageAbstract {

    @Override
    public String getUsericon() {
        return "newusericon";
    }

    @Override
    public boolean isNewPortal() {
        return true;
    }

    @Override
    public void setSlideBill(IClientViewProxy iClientViewProxy) {
        // The personal center panel slides from the top right, offset 49 from the top, with 8px
        // rounded corners and a shadow.
        Map<String, Object> o = new HashMap<>(1);
        o.put("direction", "topRight");
        o.put("formId", "bos_portal_personalcenter");
        o.put("visualStyle", "newDesign");
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 49);
        o.put("offsetInAllDC", offset);
        Map<String, Object> borderRadius = new HashMap<>();
        borderRadius.put("borderRadius", "8px");
        borderRadius.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        o.put("style", borderRadius);
        iClientViewProxy.addAction("setSlideBillFormId", o);

        // The task and message panel is docked on the right instead of given a direction, and uses
        // the same top offset of 49.
        Map<String, Object> o2 = new HashMap<>(1);
        o2.put("dc", "right");
        o2.put("formId", "bos_portal_taskandmsg");
        Map<String, Object> offset2 = new HashMap<>();
        offset2.put("top", 49);
        o2.put("offsetInAllDC", offset2);
        Map<String, Object> taskNewBoxShadow = new HashMap<>();
        taskNewBoxShadow.put("boxShadow", "0px 30px 24px 6px rgb(0 0 0 / 10%)");
        o2.put("style", taskNewBoxShadow);
        iClientViewProxy.addAction("setSlideBillFormId", o2);


        // The marked-menu list slides from the top and takes a plain offset value rather than an
        // offsetInAllDC map.
        Map<String, Object> map = new HashMap<>();
        map.put("direction", "top");
        map.put("formId", "portal_usermarkedmenulist");
        map.put("offset", 48);
        iClientViewProxy.addAction("setSlideBillFormId", map);

        // The my-app panel opens from the left, and its top offset is put in as the text "49"
        // rather than a number.
        Map<String, Object> makeNewMap = new HashMap<>();
        makeNewMap.put("direction", "left");
        makeNewMap.put("formId", "bos_portal_myapp_new");
        Map<String, Object> offsetInAllDCMap = new HashMap<>();
        offsetInAllDCMap.put("top", String.valueOf(49));
        makeNewMap.put("offsetInAllDC", offsetInAllDCMap);
        Map<String, Object> makeNewBoxShadow = new HashMap<>();
        makeNewBoxShadow.put("boxShadow", "-9px 24px 24px 6px rgb(0 0 0 / 10%)");
        makeNewMap.put("style", makeNewBoxShadow);
        iClientViewProxy.addAction("setSlideBillFormId", makeNewMap);

        // Sent after the slide actions. It lets the home page tab be fixed and tells the tab
        // control which key is the home tab.
        Map<String, Object> homepageTabMap = new HashMap<>();
        homepageTabMap.put("tabCanFixed", true);
        homepageTabMap.put("homeTabKey", getMainPageTabKey());
        this.getView().updateControlMetadata("homepagetabap", homepageTabMap);

    }

}
