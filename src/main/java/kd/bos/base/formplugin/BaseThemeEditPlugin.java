/*
 * Drives the theme editor form. It loads a "bas_uitheme" record into the theme operation bar
 * control, and handles that control's custom events to save edits or reset a theme to its stored
 * default. afterCreateNewData and restoreToDefaultTheme build the same map for the bar: id,
 * number, name, ver, color, isPreset and parsed content. saveTheme works the other way, parsing
 * the bar's JSON, validating it and writing it to the record. afterBindData embeds the preview
 * form in a panel of this view. The bar's key "ver" maps to the stored field "version" in both
 * directions.
 */
package kd.bos.base.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.ThemeOperationBar;

public class BaseThemeEditPlugin extends AbstractFormPlugin {

    private static final String BAS_UITHEME = "bas_uitheme";

    private static final String ID = "id";

    private static final String NAME = "name";

    private static final String CONTENT = "content";

    private static final String NUMBER = "number";

    private static final String COLOR = "color";

    private static final String VERSION = "version";

    private static final String VER = "ver";

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * 主题按钮组件标识
     */
    private static final String THEMEOPERATIONBARAP = "themeoperationbarap";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> result = new HashMap<>();
        // pkid arrives as a custom show parameter and is cast, so it must be a String. Without it
        // the bar is initialised with an empty map, which is the blank new theme case.
        String pkid = (String) getView().getFormShowParameter().getCustomParam("pkid");
        if (pkid != null) {
            /**
             * 一种情况是自定义主题编辑，pkid为主题id，另一种情况是，新增主题时，以预设主题为模板创建，pkid为预设主题id
             */
            DynamicObject userThemeInfo = BusinessDataServiceHelper.loadSingle(pkid, BAS_UITHEME);
            // Fields are copied into a plain map for the bar, and "ispreset" is passed on as
            // "isPreset".
            String id = userThemeInfo.getString(ID);
            Object name = userThemeInfo.get(NAME);
            String content = userThemeInfo.getString(CONTENT);
            result.put(ID, id);
            result.put(NUMBER, userThemeInfo.getString(NUMBER));
            result.put(NAME, name);
            result.put(VER, userThemeInfo.getString(VERSION));
            result.put(COLOR, userThemeInfo.getString(COLOR));
            result.put("isPreset", userThemeInfo.getBoolean("ispreset"));

            /*
             * 需要把内容反序列化一下，是个map对象
             */
            Map mapContent = SerializationUtils.fromJsonString(content, Map.class);
            result.put(CONTENT, mapContent);
        }

        ThemeOperationBar themeOperationBar = this.getControl(THEMEOPERATIONBARAP);
        // Runs even when pkid is absent, in which case the map is empty.
        themeOperationBar.initThemeInfo(result);
    }



    @Override
    public void customEvent(CustomEventArgs e) {
        // The event key picks the action and the argument string is JSON: an object for
        // "saveTheme" and a list for "restoreTheme". Any other key is ignored.
        String key = e.getKey();
        String data = e.getEventArgs();
        if ("saveTheme".equals(key)) {
            saveTheme(data);
        }else if ("restoreTheme".equals(key)) {
            List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);
            // A null or empty list does nothing. Otherwise only the first element's "id" is used,
            // and a null id is dropped inside restoreToDefaultTheme.
            if (!CollectionUtils.isEmpty(dataList)) {
                Object id = dataList.get(0).get("id");
                //如果是预设主题，则恢复默认是到预设主题本身，其实预设主题也是一套默认值
                restoreToDefaultTheme(id);
            }
        }
    }

    /**
     * 保存主题
     *
     * @param data 主题数据的JSON串
     */
    private void saveTheme(String data) {
        // A null id means a new record is built from the entity metadata; otherwise the existing
        // record is loaded. Every check below shows a tip and returns before any field is set, so
        // a failed check writes nothing.
        Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
        Object id = map.get(ID);
        DynamicObject userThemeInfo;
        if (id != null) {
            userThemeInfo = BusinessDataServiceHelper.loadSingle(id, BAS_UITHEME);
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BAS_UITHEME);
            userThemeInfo = new DynamicObject(dt);
        }
        Object number = map.get(NUMBER);
        if (number == null || StringUtils.isEmpty(number.toString())) {
            // "请填写编码。"
            getView().showTipNotification(
                    ResManager.loadKDString("请填写编码。", "BaseThemeEditPlugin_0", "bos-portal-plugin"));
            return;
        }
        // An existing record holding this number is a conflict unless it is the record being
        // edited. Example: editing id 100 whose number T1 is owned by 100 gives
        // "100".equals("100"), so there is no conflict. For a new theme id is null and
        // String.valueOf gives "null", so any match is a conflict.
        String pkid = getThemeIdByNum(number.toString());
        if (pkid != null && ( !pkid.equals(String.valueOf(id)))) {
            // "编码不能重复。"
            getView().showTipNotification(
                    ResManager.loadKDString("编码不能重复。", "BaseThemeEditPlugin_1", "bos-portal-plugin"));
            return;
        }
        Object name = map.get(NAME);
        if (isNameEmpty(name)) {
            // "请填写主题名称。"
            getView().showTipNotification(
                    ResManager.loadKDString("请填写主题名称。", "BaseThemeEditPlugin_2", "bos-portal-plugin"));
            return;
        }
        Object content = map.get(CONTENT);
        // Content and color are only tested for null or an empty string form; content is usually a
        // map parsed from the JSON.
        if (content == null || StringUtils.isEmpty(content.toString())) {
            // "主题内容不能为空。"
            getView().showTipNotification(
                    ResManager.loadKDString("主题内容不能为空。", "BaseThemeEditPlugin_3", "bos-portal-plugin"));
            return;
        }
        Object color = map.get(COLOR);
        if (color == null || StringUtils.isEmpty(color.toString())) {
            // "主题色不能为空。"
            getView().showTipNotification(
                    ResManager.loadKDString("主题色不能为空。", "BaseThemeEditPlugin_5", "bos-portal-plugin"));
            return;
        }
        userThemeInfo.set(NUMBER, number);
        userThemeInfo.set(NAME, name);
        userThemeInfo.set(COLOR, color);
        /*
         * 主题属于哪个产品版本
         */
        userThemeInfo.set(VERSION, map.get(VER));
        // Content is turned back into a JSON string, the form that afterCreateNewData parses.
        userThemeInfo.set(CONTENT, SerializationUtils.toJsonString(content));
        /**
         * 用户自建的主题，enable 始终为1
         */
        userThemeInfo.set("enable", 1);
        SaveServiceHelper.save(new DynamicObject[] {userThemeInfo});
        // The id is read only after save, and only a new theme hands it to the bar through
        // updateThemeId.
        if (id == null) {
            String newId = userThemeInfo.getString(ID);
            ThemeOperationBar themeOperationBar = this.getControl(THEMEOPERATIONBARAP);
            themeOperationBar.updateThemeId(newId);
        }
        // "保存成功。"
        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "BaseThemeEditPlugin_4", "bos-portal-plugin"));
    }

    /**
     * 判断主题名称是否为空
     */
    private boolean isNameEmpty(Object name) {
        /*
         * 主题名称被多语言化，语种数量不固定
         * 因此需要判断当前语言的名称值是否为空
         */
        if (name == null || StringUtils.isEmpty(name.toString())) {
            // Null, or a value whose string form is empty, counts as an empty name.
            return true;
        }
        // Only the entry for the current request language's name is checked, so a name filled in
        // other languages only is still empty. A non-empty value of any other type counts as
        // filled.
        if (name instanceof Map) {
            Map<String, String> langName = (Map<String, String>) name;
            String localName = langName.get(RequestContext.get().getLang().name());
            return StringUtils.isEmpty(localName);
        }
        return false;
    }

    /**
     * Finds a theme by exact number, loading only its id; returns null when none has that number.
     */
    private String getThemeIdByNum(String number) {
        QFilter qFilter = new QFilter(NUMBER, "=", number);
        DynamicObject data = BusinessDataServiceHelper.loadSingle(BAS_UITHEME, ID,
            new QFilter[] {qFilter});
        if (data != null) {
            return data.getString(ID);
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /*
         * 加载预览页面
         */
        FormShowParameter fsp = new FormShowParameter();
        // Each bind opens "bas_uitheme_preview" inside this view's "previewflexpanelap" container
        // instead of as a separate window.
        fsp.setFormId("bas_uitheme_preview");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("previewflexpanelap");
        getView().showForm(fsp);


    }

    /**
     * 恢复到默认主题
     */
    private void restoreToDefaultTheme(Object pkid) {
        // A null id returns without loading, saving or touching the bar.
        if (pkid == null) {
            return;
        }
        Map<String, Object> result = new HashMap<>();
        /*
         * 如果是预设主题，则恢复默认也是到预设主题本身，其实预设主题也是一套默认值
         */
        DynamicObject userThemeInfo = BusinessDataServiceHelper.loadSingle(pkid, BAS_UITHEME);
        String id = userThemeInfo.getString(ID);
        Object name = userThemeInfo.get(NAME);
        // Reads "defaultvalue" where afterCreateNewData reads "content"; the rest of the map is
        // built the same way, so the bar gets the same shape.
        String content = userThemeInfo.getString("defaultvalue");
        result.put(ID, id);
        result.put(NUMBER, userThemeInfo.getString(NUMBER));
        result.put(NAME, name);
        result.put(VER, userThemeInfo.getString(VERSION));
        result.put(COLOR, userThemeInfo.getString(COLOR));
        result.put("isPreset", userThemeInfo.getBoolean("ispreset"));

        /*
         * 需要把内容反序列化一下，是个map对象
         */
        Map mapContent = SerializationUtils.fromJsonString(content, Map.class);
        result.put(CONTENT, mapContent);

        /*
         * 保存一下，主题的content值为defaultvalue值
         */
        userThemeInfo.set(CONTENT, content);
        // The default is stored as the content and saved before the bar is updated, so the record
        // already holds it when the bar shows it.
        SaveServiceHelper.save(new DynamicObject[] {userThemeInfo});

        ThemeOperationBar themeOperationBar = this.getControl(THEMEOPERATIONBARAP);
        themeOperationBar.restoreToDefaultTheme(result);
    }

}
