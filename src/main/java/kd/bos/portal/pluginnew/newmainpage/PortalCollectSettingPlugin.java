/*
 * Favourites settings plugin for the new portal that shows the favourite count in the
 * label_count_new label.
 */
package kd.bos.portal.pluginnew.newmainpage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.portal.pluginnew.common.PortalCollectSetAbstract;

public class PortalCollectSettingPlugin extends PortalCollectSetAbstract {
    @Override
    public String getLabelCountKey() {
        return "label_count_new";
    }

    @Override
    public boolean isNewPortal() {
        return true;
    }

    @Override
    public void setLabelCount(int sum) {
        Label count = (Label)this.getControl(getLabelCountKey());
        // The localized pattern fills %1$s with sum, and updateView then pushes the changed label
        // to the client.
        count.setText(String.format(ResManager.loadKDString("已收藏%1$s个菜单", "PortalCollectSettingPlugin_0", "bos-portal-plugin", new Object[0]), sum));
        this.getView().updateView(getLabelCountKey());
    }
}
