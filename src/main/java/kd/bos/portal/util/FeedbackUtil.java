/*
 * Opens the feedback bill form bos_smc_feedbackbill as a modal dialog over the given view. The
 * view's appid custom parameter is passed on as bizappid, or the fixed default app id when that
 * parameter is blank.
 */
package kd.bos.portal.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 开发门户问题反馈<br>
 */
public class FeedbackUtil {
	// 开发门户应用id
	private static final String DEVPORTALAPPID = "83bfebc800003dac";

	public static void openFeedback(IFormView view) {
		String appId = (String) view.getFormShowParameter().getCustomParam("appid");
		// Blank covers a missing parameter as well as an empty one.
		if (StringUtils.isBlank(appId)) {
			appId = DEVPORTALAPPID;
		}
		// 构建单据显示参数
		BillShowParameter parameter = new BillShowParameter();
		// 设置登记表单标识
		parameter.setFormId("bos_smc_feedbackbill");
		parameter.setCustomParam("bizappid", appId);
		// 设置打开方式为模态框
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 打开反馈弹窗
		view.showForm(parameter);
	}

}
