package kd.bos.portal.ai;

import kd.bos.form.aicommand.DefaultAICommand;

/**
 * Placeholder command whose execute does nothing.
 */
public class DoOperationAICommand extends DefaultAICommand {

	@Override
	protected void execute() {

	}

}
