/*
 * List plugin for the application blacklist. It lets only admin users open the page and narrows
 * rows to the organisations the current admin is in charge of. It also passes the org-base-admin
 * flag to F7 selectors opened from the filter container.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 应用黑名单列表插件
 */
public class AllUserAppBlackListPlugin extends AbstractListPlugin {
	
	
	/**
	 * F7弹窗参数传递
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		args.getCustomParams().put("isOrgBaseAdmin", Boolean.TRUE);
	}
	
	/**
	 * 过滤条件处理
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters=e.getQFilters();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
		// A null result or all-org permission adds no filter, so every row stays visible.
		// Otherwise only rows whose org is among the returned organisations are listed.
		if(hasPermOrgResult!=null&&!hasPermOrgResult.hasAllOrgPerm()) {
			List<Long>perOrgList=hasPermOrgResult.getHasPermOrgs();
			QFilter orgFilter =new QFilter("org","in",perOrgList);
			filters.add(orgFilter);
		}
	}
	
	/**
	 * 判断是否为系统管理员 否则不允许打开页面
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
		// Non-admins have the page opening cancelled, with a localized message shown in its place.
		if (!isAdmin) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "AllUserAppBlackListPlugin_0",
					"bos-portal-plugin", new Object[0]));
		}
	}
	
}
