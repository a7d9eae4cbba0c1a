// Stand-in ORM helpers: the entity type of a plain class (named by the class).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
	public static IDataEntityType getDataEntityType(Class<?> type) {
		return new DynamicObjectType(type.getName());
	}
}
