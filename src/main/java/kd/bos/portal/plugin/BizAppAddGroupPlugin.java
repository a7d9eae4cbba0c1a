/*
 * Dialog for adding a named group. On OK it reads the group name and the "checkboxfield" value. A
 * blank name shows a tip, while any other name is returned to the parent as a map under
 * "groupname" and "titlevisible" before the dialog closes. Cancel closes without returning any
 * data.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppAddGroupPlugin extends AbstractFormPlugin implements ClickListener {

	@Override
	public void initialize() {
		addClickListeners("btnok","btncancel");
	}
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String btnkey = source.getKey();
		// equalsIgnoreCase lets the button key match regardless of letter case.
		if("btnok".equalsIgnoreCase(btnkey)){
			
			Object titleObject = this.getModel().getValue("checkboxfield");
			String title = titleObject.toString();
			Object groupnameObject = this.getModel().getValue("groupname");
			String groupname = groupnameObject.toString();
			
			// Because of trim, a name made only of spaces such as "   " counts as blank and keeps
			// the dialog open.
			if(groupname == null || groupname.trim().equals("")){
				this.getView().showTipNotification(ResManager.loadKDString("请确认填写分组名称", "BizAppAddGroupPlugin_0", "bos-portal-plugin", new Object[0]));
				return;
			}
			
			Map<String,Object> map = new HashMap<String,Object>();
			
			map.put("groupname",groupname);
			// The checkbox value is passed on in its string form, for example "true".
			map.put("titlevisible", title);
			this.getView().returnDataToParent(map);
			this.getView().close();
		}else if("btncancel".equalsIgnoreCase(btnkey)){
			this.getView().close();
		}
	}

}
