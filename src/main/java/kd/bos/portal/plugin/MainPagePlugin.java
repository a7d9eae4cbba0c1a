/*
 * Customises the classic desktop portal. It names the user icon control. When asked for slide
 * bills, it registers two slide-out forms on the client proxy: the personal info form from the
 * right, and the marked-menu list from the top with an offset of 48. It then marks the home page
 * tab as fixable.
 */
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.portal.pluginnew.common.MainPageAbstract;

/**
 * 桌面主门户
 */
public class MainPagePlugin extends MainPageAbstract {

    @Override
    public String getUsericon() {
        return "usericon";
    }

    @Override
    public boolean isNewPortal() {
        return false;
    }

    @Override
    public void setSlideBill(IClientViewProxy proxy) {
        Map<String, Object> o1 = new HashMap<>(1);
        o1.put("dc", "right");
        o1.put("formId", "bos_portal_personalinfo");
        proxy.addAction("setSlideBillFormId", o1);
        Map<String,Object> map = new HashMap<>();
        map.put("direction","top");
        map.put("formId","portal_usermarkedmenulist");
        map.put("offset",48);
        proxy.addAction("setSlideBillFormId",map);
        //首页tab固定开关设置
        Map<String, Object> homepageTabMap = new HashMap<>();
        homepageTabMap.put("tabCanFixed", true);
        getView().updateControlMetadata("homepagetabap",homepageTabMap);
    }

}
