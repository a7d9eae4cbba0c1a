/*
 * Runs a dialog that edits a card title in several languages. On open it turns the "groupname"
 * custom parameter into a LocaleString through CardUtils and puts it in the field. OK requires
 * text in at least one language and rejects any of five markup-sensitive characters; it then
 * returns the entry-set string to the parent and closes. Cancel closes without returning data.
 * initialize must register both buttons so click receives them.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 修改卡片标题
 */
public class ModifyCardCaptionPlugin extends AbstractFormPlugin {

    /**
     * Checked as plain substrings, so each entry is a single character to look for.
     */
    private static final String[] fbsArr = {"\"", "'", "&", "<", ">"};//双引号、单引号、&、<、>

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter is read as a String and parsed by CardUtils; the field then holds one
        // value per language.
        String lsCardTitle = (String)this.getView().getFormShowParameter().getCustomParam("groupname");
        LocaleString ls = CardUtils.getLocaleStrFromMapEntryStr(lsCardTitle);
        this.getModel().setValue("groupname", ls);
    }

    /**
     * 界面点击事件监听方法
     * @param 	evt  	{@link EventObject}
     */
    @Override
    public void click(EventObject evt) {
        // 事件源，如按钮、菜单等。
        Control source = (Control) evt.getSource();
        // 事件源的标识，如按钮标识、分录标识、字段标识。
        String key = source.getKey().toLowerCase();

        // The key is lower-cased first, so a button key in any letter case still matches.
        if ("btnok".equals(key)) {
            this.confirm();
        } else if ("btncancel".equals(key)) {
            this.cancel();
        }
    }

    private void confirm() {
        // The special-character check runs on the string of all language entries, so a special character in any
        // language rejects the title. This same string is what goes back to the parent.
        String cardTitleLocaleStr = ((OrmLocaleValue) this.getModel().getValue("groupname")).entrySet().toString();
        // allMatch on an empty set of values is true, so a title with no language entries is
        // rejected as empty as well.
        if(((OrmLocaleValue) this.getModel().getValue("groupname")).values().stream().allMatch(StringUtils::isEmpty)){
            this.getView().showErrorNotification(ResManager.loadKDString("卡片标题不能为空！","ModifyCardCaptionPlugin_0","bos-portal-plugin", new Object[0]));
            return;
        }
        if(isContainSpecialChar(cardTitleLocaleStr)){
            this.getView().showErrorNotification(ResManager.loadKDString("卡片标题不能包含特殊字符！","ModifyCardCaptionPlugin_1","bos-portal-plugin", new Object[0]));
            return;
        }
        this.getView().returnDataToParent(cardTitleLocaleStr);
        this.getView().close();
    }

    private void cancel() {
        this.getView().close();
    }

    /**
     * Stops at the first match; "Sales & Ops" returns true on the "&" entry.
     */
    private boolean isContainSpecialChar(String cardTitleLocaleStr) {
        for(String key : fbsArr){
            if (cardTitleLocaleStr.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
