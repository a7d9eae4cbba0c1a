// Stand-in AI command factory: the command registered under an action name (registrations/aicommands.properties).
package kd.bos.form.aicommand;

import kd.bos.entity.api.AICommandParameter;
import kd.bos.form.IFormView;

public class AICommandFactory {
	public static DefaultAICommand createCmdInvoker(String actionName, AICommandParameter parameter, IFormView view) {
		DefaultAICommand cmd = (DefaultAICommand) host.Registry.create("aicommands", actionName);
		cmd.init(parameter, view);
		return cmd;
	}
}
