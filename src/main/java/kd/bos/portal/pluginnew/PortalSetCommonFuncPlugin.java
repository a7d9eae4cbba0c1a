/*
 * Supplies the shared collection-settings base with this page's count label key and marks the page
 * as running in old-portal mode.
 */
package kd.bos.portal.pluginnew;

import kd.bos.form.control.Label;
import kd.bos.portal.pluginnew.common.PortalCollectSetAbstract;

public class PortalSetCommonFuncPlugin extends PortalCollectSetAbstract{

    /**
     * 返回页面集数量ID
     */
    @Override
    public String getLabelCountKey() {
        return "label_count";
    }
    /**
     * 返回true:新户， false：老户
     */
    @Override
    public boolean isNewPortal() {
        return false;
    }

    @Override
    public void setLabelCount(int sum) {
        Label count = (Label)this.getControl(getLabelCountKey());
        // The total is written as plain decimal text, and only that label is pushed to the client.
        count.setText(String.valueOf(sum));
        this.getView().updateView(getLabelCountKey());
    }
}
