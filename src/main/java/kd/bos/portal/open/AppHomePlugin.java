/*
 * When the form gets new data, opens the open_apiservice list embedded in this form's
 * flexpanelap_openapphome panel rather than as a separate page.
 */
package kd.bos.portal.open;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class AppHomePlugin extends AbstractFormPlugin{
    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("open_apiservice");
        // InContainer needs the target key set on the next line to know where to place the list.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexpanelap_openapphome");
        this.getView().showForm(listShowParameter);
    }
}
