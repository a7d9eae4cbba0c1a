// Stand-in operation event after the store is written, inside the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs {
	private final DynamicObject[] dataEntities;

	public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
