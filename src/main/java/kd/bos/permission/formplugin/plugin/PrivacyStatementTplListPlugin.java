/*
 * Filters and guards the template list. When shown as the bos_listf7 selection list, it adds
 * conditions on status B or C and enable equal to 1. preOpenForm refuses to open the form for any
 * user the permission service does not report as an admin, showing a message instead.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PrivacyStatementTplListPlugin extends AbstractListPlugin {

	public PrivacyStatementTplListPlugin() {
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		String entityId = this.getView().getEntityId();
		// Any other entity id, such as the ordinary list view, gets no extra conditions.
		if ("bos_listf7".equals(entityId)) {
			List<QFilter> filters = e.getQFilters();
			QFilter statusFilter = new QFilter("status", "in", Arrays.asList("B","C"));
			QFilter enableFilter = new QFilter("enable", "=", "1");
			filters.add(statusFilter);
			filters.add(enableFilter);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        if (!isAdmin) {
            // Cancelling here stops the form from opening at all; the message tells the user why.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PrivacyStatementTplListPlugin_0", "bos-portal-plugin", new Object[0]));
        }
        return;
	}
}
