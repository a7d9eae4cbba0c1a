/*
 * Adjusts the classic desktop designer after the base class has loaded custom control metadata. It
 * hides the home tab when the public parameter hidehometab is Boolean true or the current user ID
 * is 10. To do so it sets a flag on the show parameter and appends a metadata item that gives the
 * tab page visibility 0.
 */
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.portal.pluginnew.common.MainConsoleDesignerAbstract;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 桌面设计器
 */
public class MainConsoleDesignerPlugin extends MainConsoleDesignerAbstract {

    @Override
    public boolean isNewPortal() {
        return false;
    }

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		
		Object hideHomeTab = false;
		try {
			// Any failure while reading the parameter is logged and treated as not hidden.
			hideHomeTab = SystemParamServiceHelper.getPublicParameter("hidehometab");
		}catch(Exception ex) {
			logger.error(ex);
			hideHomeTab = false;
		}
		
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		
		// 配置了隐藏主页或用户ID为10时隐藏
		boolean needHide = Boolean.TRUE.equals(hideHomeTab) || userId.equals(10L);
		// Only a Boolean TRUE counts, so a string or null parameter keeps the tab unless the user
		// rule matches.
		if (needHide) {
			FormShowParameter parameter = (FormShowParameter) e.getSource();
			parameter.setCustomParam("isHideHomeTab", true);
			
			// 隐藏首页tab
			Map<String, Object> control = new HashMap<>();
			control.put("id", "tabpageap");
			control.put("vi", 0);
			e.getItems().add(control);
		}
		
	}
	
}
