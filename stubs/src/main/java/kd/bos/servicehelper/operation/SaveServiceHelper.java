// Stand-in save service: writes data entities to the entity store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		Object[] ids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			ids[i] = Store.save(dataEntities[i]);
		}
		return ids;
	}

	public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
		return save(dataEntities);
	}

	public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] dataEntities) {
		DynamicObject[] rows = new DynamicObject[dataEntities.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (DynamicObject) dataEntities[i];
		}
		return save(rows);
	}

	public static void update(DynamicObject dataEntity) {
		save(new DynamicObject[] { dataEntity });
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}
}
