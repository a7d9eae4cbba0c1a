// Stand-in loader of the platform's operation types, from the store entity bos_operationtype.
package kd.bos.metadata.entity.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public class OperationTypeLoader {
	public static OperationTypes loadAll() {
		OperationTypes types = new OperationTypes();
		for (DynamicObject row : Store.find("bos_operationtype")) {
			types.getOpTypes().add(new OperationType(row.getString("number"), row.getLong("seq"),
					row.getLocaleString("name"), row.getLocaleString("desc")));
		}
		return types;
	}
}
