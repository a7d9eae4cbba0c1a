// Stand-in list plug-in of the platform's business role switch (perm_switchbizrole): on OK the chosen role becomes the user's and goes back as {bizRoleId}.
package kd.bos.permission.formplugin.bizrole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.cache.UserBizRoleCache;

public class SwitchBizRoleListPlugin extends AbstractListPlugin {
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		Object back = ((kd.bos.mvc.form.FormView) getView()).returnData;
		if (!(back instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) back).isEmpty()) {
			getView().returnDataToParent(null);
			return;
		}
		Long roleId = Long.valueOf(String.valueOf(((ListSelectedRowCollection) back).get(0).getPrimaryKeyValue()));
		UserBizRoleCache.setSelBizRole(RequestContext.get().getCurrUserId(), String.valueOf(roleId));
		Map<String, Object> data = new HashMap<>();
		data.put("bizRoleId", roleId);
		getView().returnDataToParent(data);
	}
}
