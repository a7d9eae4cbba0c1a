// Stand-in close callback: the plug-in told, with an action id, when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.plugin = className;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	private String controlKey;

	/** The control (an F7 field) whose lookup this callback closes. */
	public String getControlKey() {
		return controlKey;
	}

	public void setControlKey(String controlKey) {
		this.controlKey = controlKey;
	}

	public String getActionId() {
		return actionId;
	}
}
