/*
 * Reloads the already open menu pages of the forms matching the uiname parameter, using the page
 * id rule inherited from OpenMenuAICommand. It never opens a page: a matched form whose page is
 * not open gets an error notification instead. When nothing matches, nothing happens.
 */
package kd.bos.portal.ai;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.portal.util.OperatePageUtils;

public class ReloadAICommand extends OpenMenuAICommand {

	@Override
	protected void execute() {
		String formId;
		String fid;
		String menuId;
		String bizappId;

		String uiName = (String) params.getParameter("uiname");
		// Every form matching the name is visited, so several matches can reload several pages or
		// show several notifications.
		List<Map<String, Object>> formInfos = OperatePageUtils.getFormInfoByName(uiName);
		if (!formInfos.isEmpty()) {
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);

				formId = (String) formInfo.get("formid");
				bizappId = (String) formInfo.get("bizappid");
				fid = (String) formInfo.get("id");
				menuId = (String) formInfo.get("menuid");

				if (StringUtils.isBlank(menuId)) {
					this.targetView.showErrorNotification(uiName +
							ResManager.loadKDString(" 没有对应的菜单项", "ReloadAICommand_0", "bos-portal-plugin", new Object[0]));
				}

				// An open page is reloaded with the command's full parameters.
				IFormView menuPage = this.targetView.getView(this.findMenuPageId(this.targetView, menuId));
				if (menuPage != null) {
					OperatePageUtils.reloadData(this.targetView, menuPage, this.params);
				} else {
					this.targetView.showErrorNotification(ResManager.loadKDString("无法找到对应页面", "ReloadAICommand_1", "bos-portal-plugin", new Object[0]));
				}
			}
		}
	}

}
