// Stand-in AI command: runs execute() on a target view with the command's parameters.
package kd.bos.form.aicommand;

import kd.bos.entity.api.AICommandParameter;
import kd.bos.form.IFormView;

public abstract class DefaultAICommand {
	protected AICommandParameter params;
	protected IFormView targetView;

	/** Host side: the parameters and the view the command runs on. */
	public void init(AICommandParameter params, IFormView targetView) {
		this.params = params;
		this.targetView = targetView;
	}

	public AICommandParameter getParams() {
		return params;
	}

	public void invoke() {
		execute();
	}

	protected abstract void execute();
}
