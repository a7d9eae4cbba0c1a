package kd.bos.portal.ai;

import kd.bos.form.aicommand.DefaultAICommand;
import kd.bos.portal.util.OperatePageUtils;

/**
 * Runs an operation on an open page of the main view.
 */
public class DoOperationAICommand extends DefaultAICommand {

	@Override
	protected void execute() {
		OperatePageUtils.doOperation(this.targetView, this.params);
	}

}
