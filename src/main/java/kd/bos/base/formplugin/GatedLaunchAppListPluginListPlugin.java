/*
 * Lets only administrators open the gated-launch list. Before the form opens it checks the current
 * user, and for anyone else it cancels the open with a localized message.
 */
package kd.bos.base.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description: 灰度发布列表界面插件
 */
public class GatedLaunchAppListPluginListPlugin extends AbstractListPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The context user id is parsed as a long, and a non-numeric id throws
        // NumberFormatException.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        if(!isAdmin){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "GatedLaunchListPluginListPlugin_0", "IpManagementEditPlugin"));
        }
    }

}
