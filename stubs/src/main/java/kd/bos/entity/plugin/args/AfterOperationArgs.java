// Stand-in operation event after the operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs {
	private final DynamicObject[] dataEntities;

	public AfterOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
