/*
 * Keeps an electronic contract form in line with its business unit and checks that unit before a
 * button action. Whenever the "fiorg" unit changes, and after data binding, the "name" field is
 * set to the unit's company name. Before "buttonap1" runs, the unit must have both a company name
 * and a unified social credit code, or the click is cancelled with a notice listing what is
 * missing.
 */
package kd.bos.sysint.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * 电子合同界面插件
 */
public class ElectronicContractFormPlugin extends AbstractFormPlugin {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("buttonap1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("fiorg".equals(name)) {
            setContractsubName();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setContractsubName();
    }

    /**
     * 名称字段自动取业务单元的【公司名称】
     */
    private void setContractsubName() {
        // With no unit chosen, nothing is changed.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("fiorg");
        if (org == null) {
            return;
        }
        String ffirmname = org.getString("ffirmname");
        String name = this.getModel().getValue("name").toString();
        // The name is overwritten only when the company name is non-blank and differs, so an empty
        // company name never clears an existing name.
        if (StringUtils.isNotBlank(ffirmname) && !ffirmname.equals(name)) {
            this.getModel().setValue("name", ffirmname);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // 校验
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("fiorg");
        // With no unit chosen no check runs and the click goes ahead.
        if (org == null) {
            return;
        }

        List<String> messages = new ArrayList<>(2);
        String name = org.getString("ffirmname");
        String sCode = org.getString("uniformsocialcreditcode");
        if (StringUtils.isEmpty(name)) {
            messages.add(ResManager.loadKDString("“公司名称”", "ElectronicContractFormPlugin_0", BOS_PORTAL_PLUGIN));
        }
        if (StringUtils.isEmpty(sCode)) {
            messages.add(ResManager.loadKDString("“统一社会信用代码”", "ElectronicContractFormPlugin_1", BOS_PORTAL_PLUGIN));
        }
        if (!CollectionUtils.isEmpty(messages)) {
            // Example: when both values are empty, the two quoted field names are joined with "、"
            // into one notice, and the click is cancelled.
            String message = StringUtils.join(messages.toArray(), "、");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请在【业务单元】填写%1$s。","ElectronicContractFormPlugin_2", BOS_PORTAL_PLUGIN), message));
            evt.setCancel(true);
            return;
        }
    }
}
