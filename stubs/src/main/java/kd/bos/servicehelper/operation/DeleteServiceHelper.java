// Stand-in delete service: removes data entities from the entity store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(DynamicObjectType type, Object[] pks) {
		int n = 0;
		for (Object pk : pks) {
			n += Store.delete(type.getName(), pk) ? 1 : 0;
		}
		return n;
	}

	public static int delete(String entityName, QFilter[] filters) {
		int n = 0;
		for (DynamicObject obj : Store.find(entityName, filters, null)) {
			n += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
		}
		return n;
	}
}
