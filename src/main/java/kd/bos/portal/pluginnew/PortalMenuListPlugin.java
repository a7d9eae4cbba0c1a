/*
 * Supplies the MyMarksAbstract hooks for the older portal menu list. It reports that it is not the
 * new portal and returns the apps the current user has permission for through
 * PortalUsableFuncUtil. It also names the form used to set common functions. After new data is
 * created it adds a common-function control to the menu panel.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.metadata.form.control.CommonFunctionControlAp;
import kd.bos.form.container.Container;
import kd.bos.portal.pluginnew.common.MyMarksAbstract;
import kd.bos.portal.util.PortalUsableFuncUtil;

/**
 * 门户菜单列表插件
 */
public class PortalMenuListPlugin extends MyMarksAbstract {
	@Override
	public boolean isNewPortal() {
		return false;
	}

	@Override
	public JSONArray getHasPerApps() {
		// The utility gets the logger inherited from the base class and this view.
		PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger, getView());
		JSONArray array = portalUsableFuncUtil.getUserHasPerApp();
		return array;
	}

	@Override
	public String getSetMarksFormId() {
		return "portal_setcommonfunc";
	}


	@Override
	public void afterCreateNewDataDo() {
		// Without the menu panel nothing is added, and the add button and label keep their
		// visibility.
		Container menuContainer = this.getControl("panel_menulist");
		if (menuContainer == null) {
			return;
		}
		String key = "commonfuncap";
		CommonFunctionControlAp commonFuncAp = new CommonFunctionControlAp();
		commonFuncAp.setKey(key);
		commonFuncAp.setName(new LocaleString(ResManager.loadKDString("常用功能控件","PortalMenuListPlugin_0","bos-portal-plugin", new Object[0])));
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(commonFuncAp.createControl());
		menuContainer.addControls(list);
		Map<String, Object> map = new HashMap(1);
		// The metadata update targets the same key set on the new control, so the height cap of 75
		// applies only to it.
		map.put("maxViewHeight", 75);
		this.getView().updateControlMetadata(key, map);
		// The separate add button and popular-settings label are hidden once the control is in
		// place.
		this.getView().setVisible(false,"panel_addbutton","label_setpopular");

	}
}
