/*
 * Personal settings panel for the new portal. It renders themes into the themecustomcontrol custom
 * control, hides user-center entries when the parameter is off, and switches themes. initTheme and
 * switchTheme build the same list of maps from theme records, holding id, description, colorValue
 * and isSelected. initTheme marks the user's stored theme. switchTheme saves the clicked theme
 * first and marks that one instead. After saving, it sends modifyTheme to the client with the
 * user's theme data read back from UserServiceHelper.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.portal.pluginnew.common.PersonalSettingAbstract;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PersonalSettingNewPlugin extends PersonalSettingAbstract {

    @Override
    public boolean isNewPortal() {
        return true;
    }

    @Override
    public void initTheme(DynamicObject[] theme) {
        // A null or empty theme array leaves the control's data untouched.
        if (theme == null || theme.length == 0) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        // The selected theme comes from the user's stored theme, looked up with the string user id
        // converted to a long.
        Map<String, Object> themeMap = UserServiceHelper.getUserThemeNumAndVerNew(Long.valueOf(userId));
        String selectedNum = (String)themeMap.get("number");
        CustomControl customControl = (CustomControl)this.getControl("themecustomcontrol");
        // One map is built per theme record in array order, so the control receives themes in the
        // order the array gives.
        List<Map<String, Object>> list = new ArrayList(theme.length);
        for (DynamicObject dynamicObject : theme) {
            Map<String, Object> map = new HashMap(16);
            String number = dynamicObject.getString("number");
            LocaleString name = new LocaleString(dynamicObject.get("name").toString());
            String color = dynamicObject.getString("color");
            map.put("id", number);
            map.put("description", name);
            map.put("colorValue", color);
            boolean isSelect = false;
            // Records whose number equals the stored number are marked selected; if none matches,
            // every entry goes out with isSelected false.
            if (selectedNum.equals(number)) {
                isSelect = true;
            }

            map.put("isSelected", isSelect);
            list.add(map);
        }

        customControl.setData(list);
    }

    @Override
    public void userCenterDisplay() {
        Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
        Object isEnableUserCenter = paramMap.get("isenableusercenter");
        // A missing, blank or non-true value hides the user center button and its label; for
        // example, both "false" and "yes" hide them.
        if (StringUtils.isBlank(isEnableUserCenter) || !Boolean.parseBoolean(isEnableUserCenter.toString())) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"btn_usercenter", "labelap3211"});


        }
    }

    @Override
    public void switchTheme(String args) {
        // args is JSON text from the client; empty args or a missing key leaves the theme and the
        // control unchanged.
        if (StringUtils.isEmpty(args)) {
            return;
        }

        Map<String, Object> map = SerializationUtils.fromJsonString(args, Map.class);
        if(map.get("key") == null) {
            return;
        }
        String themeValue =  map.get("key").toString();
        // The enabled themes are read in sorted order before the new theme is saved.
        DynamicObject[] theme = getEnableThemeListSort();

        long userId = RequestContext.get().getCurrUserId();
        // The choice is saved before the list is rebuilt, so the modifyTheme payload below reads
        // back the newly saved theme.
        UserServiceHelper.setUserTheme(userId, themeValue);

        CustomControl customControl = (CustomControl)this.getControl("themecustomcontrol");
        List<Map<String, Object>> list = new ArrayList(theme.length);
        for (DynamicObject dynamicObject : theme) {
            Map<String, Object> dataMap = new HashMap(16);
            String number = dynamicObject.getString("number");
            LocaleString name = new LocaleString(dynamicObject.get("name").toString());
            String color = dynamicObject.getString("color");
            dataMap.put("id", number);
            dataMap.put("description", name);
            dataMap.put("colorValue", color);
            boolean isSelect = false;
            // Selection follows the clicked key rather than a value read back from storage; a key
            // that matches no record leaves no entry selected.
            if (themeValue.equals(number)) {
                isSelect = true;
            }

            dataMap.put("isSelected", isSelect);
            list.add(dataMap);
        }

        customControl.setData(list);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The user's theme data is read back after saving and sent to the client as the
        // modifyTheme action.
        Map<String, Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        proxy.addAction("modifyTheme", defaultThemeMap);
    }
}
