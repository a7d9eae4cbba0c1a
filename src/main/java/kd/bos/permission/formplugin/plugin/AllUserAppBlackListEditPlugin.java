/*
 * Edit-page plugin that puts the "org" field into org-base-admin mode and passes the same flag to
 * the list opened by its F7 selector.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 
 * 功能描述：应用黑名单编辑页面插件
 * 
 */
public class AllUserAppBlackListEditPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		OrgEdit orgEdit = getView().getControl("org");
		// The listener is attached only when the form has an "org" control.
		if (orgEdit != null) {
			orgEdit.setIsOrgBaseAdmin(true);
			orgEdit.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	/**
	 * F7弹窗参数传递
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The cast assumes the F7 opens a list form.
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
	}
}
