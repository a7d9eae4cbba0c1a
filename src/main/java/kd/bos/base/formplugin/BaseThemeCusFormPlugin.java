/*
 * Form plugin for editing a UI theme record whose definition is JSON kept in a hidden "content"
 * field and edited through a code editor control. After binding, the stored JSON is copied into
 * the editor, and preset themes get the editor's metadata "l" set to -1. Before the save toolbar
 * item runs, a non-preset theme's text must parse to a map with a theme object holding
 * "@theme-color", which is written to the color field. The save is also cancelled for a disabled
 * theme, or for a non-default theme when no other theme is marked default. After a successful
 * save, the client is sent the user's current theme.
 */
package kd.bos.base.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BaseThemeCusFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BaseThemeCusFormPlugin.class);
    private static final String KEY_HIDE_JSON_KEY = "content";
    private static final String KEY_COLOR_KEY = "color";
    private static final String KEY_JSON_KEY = "jsonedit";
    private static final String KEY_MAINBAR = "toolbarap";
    private static final String BTN_SAVE = "bar_save";
    private static final String KEY_ISDEFAULT_KEY = "isdefault";
    private static final String KEY_ENABLE_KEY = "enable";
    private static final String TBL_NAME = "T_BAS_UITheme";
    private static final String KEY_NUMBER_KEY = "number";
    private static final String KEY_THEME_TYPE="ispreset";
    public static final String BOS_BASE_FORMPLUGIN = "bos-portal-plugin";

    /**
     * Listens on the main toolbar so its item clicks reach this plugin's handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_MAINBAR);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object json = this.getModel().getValue(KEY_HIDE_JSON_KEY);
        // Blank content leaves the editor as loaded.
        if (StringUtils.isNotBlank(json)) {
            CodeEdit codeEdit = this.getView().getControl(KEY_JSON_KEY);
            codeEdit.setText(json.toString());
        }
        Object isPreset=this.getModel().getValue(KEY_THEME_TYPE);
        // ispreset may be a Boolean or a string; parseBoolean treats only case-insensitive "true"
        // as preset.
        if(StringUtils.isNotBlank(isPreset)&&Boolean.parseBoolean(isPreset.toString())){
            Map<String, Object> jsonMap=new HashMap<>();
            jsonMap.put("l",-1);
            this.getView().updateControlMetadata(KEY_JSON_KEY,jsonMap);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {

        if (StringUtils.equals(BTN_SAVE, evt.getItemKey())) {
            CodeEdit codeEdit = this.getView().getControl(KEY_JSON_KEY);
            // type is true for preset themes, which skip the JSON checks below but still face the
            // enable and default checks.
            boolean type = Boolean.parseBoolean(this.getModel().getValue(KEY_THEME_TYPE).toString());
            String json = codeEdit.getText();
            // An empty editor cancels the save, even for preset themes.
            if (StringUtils.isBlank(json)) {
                logger.info("主题内容为空");
                validReturn(evt, ResManager.loadKDString("“主题内容”不能为空。", "BaseThemeCusFormPlugin_0", BOS_BASE_FORMPLUGIN, new Object[0]));
                return;
            }

            if (!type && StringUtils.isNotBlank(json)) {

                // The text is copied into the hidden field before it is validated, so a later
                // cancel still leaves the model holding this text.
                this.getModel().setValue(KEY_HIDE_JSON_KEY, json);

                //验证主题色颜色是否存在
                Map<String, Object> theme = null;

                try {
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson(json, Map.class);
                    // The fastjson result is cast to a map, so a JSON array or scalar fails the
                    // cast and reaches the catch, as does a non-object "theme" value.
                    map = (Map<String, Object>) JSON.parse(json);
                    theme = (Map<String, Object>) map.get("theme");
                } catch (Exception e) {
                    logger.info("json转换成map异常, json内容:" + json);
                    validReturn(evt, ResManager.loadKDString("“主题内容”有误，请检查您的“主题内容”。", "BaseThemeCusFormPlugin_1", "bos-portal-plugin", new Object[0]));
                    return;
                }

                if (theme == null) {
                    validReturn(evt, ResManager.loadKDString("“主题内容”里面必须包含theme。", "BaseThemeCusFormPlugin_2", "bos-portal-plugin", new Object[0]));
                    return;
                }
                // isBlank gets the raw object, so a missing key and a blank value are both
                // refused.
                if (StringUtils.isBlank(theme.get("@theme-color"))) {
                    validReturn(evt, ResManager.loadKDString("“主题内容”里面必须包含主题颜色@theme-color", "BaseThemeCusFormPlugin_3", "bos-portal-plugin", new Object[0]));
                    return;
                }

                String color = (String) theme.get("@theme-color");
                // Spaces are stripped, e.g. "rgb(1, 2, 3)" is stored as "rgb(1,2,3)".
                this.getModel().setValue(KEY_COLOR_KEY, color.replace(" ", ""));

            }

            Object isDefault = this.getModel().getValue(KEY_ISDEFAULT_KEY);
            this.getModel().getValue(KEY_NUMBER_KEY);
            Object enable = this.getModel().getValue(KEY_ENABLE_KEY);

            // enable is compared as text, and "0" marks a disabled theme whose save is refused.
            if (StringUtils.isNotBlank(enable) && "0".equals(enable.toString())) {
                validReturn(evt, ResManager.loadKDString("请先启用主题，禁用状态不允许修改。", "BaseThemeCusFormPlugin_4", "bos-portal-plugin", new Object[0]));
                return;
            }

            Long id = (Long) this.getModel().getValue("id");
            // Refused when this record is not default and isExistedDefault finds no other default:
            // e.g. this id 7 unchecked, with the only default being 7 or none, cancels the save.
            if (StringUtils.isNotBlank(isDefault) && !Boolean.parseBoolean(isDefault.toString()) && Boolean.TRUE.equals(!isExistedDefault(id))) {
                validReturn(evt, ResManager.loadKDString("请先启用一个默认主题，必须有一个默认主题。", "BaseThemeCusFormPlugin_5", "bos-portal-plugin", new Object[0]));
                return;
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only a successful save sends the theme action; failed or other operations leave the
        // client as is.
        if (StringUtils.equals("save", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            switchTheme();
        }
    }


    /**
     * The map returned by getUserThemeNumAndVerNew for the current user is sent unchanged as the
     * payload of a modifyTheme client action.
     */
    private void switchTheme() {

        long userId = Long.parseLong(RequestContext.get().getUserId());
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

        Map<String, Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        proxy.addAction("modifyTheme", defaultThemeMap);
    }

    /**
     * Shows msg as a tip and cancels the click, so the save operation does not run.
     */
    private void validReturn(BeforeItemClickEvent evt, String msg) {
        this.getView().showTipNotification(msg);
        evt.setCancel(true);
    }

    /**
     * Returns TRUE only when a cached theme marked default exists and its id differs from id. E.g.
     * default 5 with id 7 gives TRUE, while id 5 or no default gives FALSE.
     */
    private Boolean isExistedDefault(Long id) {

        QFilter[] qFilter = new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)};
        DynamicObject themeObj = BusinessDataServiceHelper.loadSingleFromCache("bas_uitheme", qFilter);

        if (themeObj != null) {
            // 默认主题存在但是非自己
            Long themeId = themeObj.getLong("id");

            if (!id.equals(themeId)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

}
