/*
 * Closes a menu tab on the target view by passing menuId and bizappId to OpenPageUtils.closeMenu,
 * and does nothing when menuId is absent.
 */
package kd.bos.portal.ai;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.portal.util.OpenPageUtils;

/**
 * 关闭菜单AI命令
 *
 */
public class CloseMenuAICommand extends OpenMenuAICommand {

	@Override
	protected void execute() {
		// This override replaces the inherited execute entirely, so none of the opening branches
		// run.
		if (params.getParameter("menuId") != null) {
			String menuId = (String) params.getParameter("menuId");
			String bizappId = (String) params.getParameter("bizappId");
			if (StringUtils.isBlank(menuId) || StringUtils.isBlank(bizappId)){
				this.targetView.showErrorNotification(ResManager.loadKDString("AI命令【打开菜单】，传入参数menuId 或者 bizappId 为空，无法打开对应菜单", "CloseMenuAICommand_0", "bos-portal-plugin", new Object[0]));
			}
			OpenPageUtils.closeMenu(this.targetView, menuId, bizappId);
		}
	}
}
