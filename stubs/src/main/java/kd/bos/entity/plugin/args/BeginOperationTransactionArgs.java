// Stand-in operation event before the store is written: plug-ins may change the rows.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
	private DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}
}
