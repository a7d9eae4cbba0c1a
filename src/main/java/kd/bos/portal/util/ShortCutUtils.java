/*
 * Opens the bos_advancesetting form on the given view as a modal dialog, passing an empty
 * custom-parameter map.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShortCutUtils {

	/**
	 * 显示高级设置
	 * @param view
	 */
	public static void showAdvancesetting(IFormView view) {
		Map<String, Object> params = new HashMap<>(8);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_advancesetting");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(params);
		view.showForm(fsp);

	}
}
