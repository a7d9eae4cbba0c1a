// Stand-in confirm callback: the plug-in told, with a callback id, when a message box is answered.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final IFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
