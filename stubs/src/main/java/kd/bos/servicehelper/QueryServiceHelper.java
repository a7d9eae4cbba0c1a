// Stand-in query service: flat rows of the selected fields, read from the entity store.
package kd.bos.servicehelper;

import java.util.Locale;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
		for (DynamicObject obj : Store.find(entityName, filters, orderBy)) {
			rows.add(flat(obj, selectFields));
		}
		return rows;
	}


	public static boolean exists(String entityName, QFilter[] filters) {
		return !Store.find(entityName, filters, null).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return Store.get(entityName, pk) != null;
	}

	/** One flat row: each selected path ("a.b", "a as b") read from the entity. */
	static DynamicObject flat(DynamicObject obj, String selectFields) {
		DynamicObject row = new DynamicObject(obj.getDynamicObjectType());
		for (String field : selectFields.split(",")) {
			String f = field.trim();
			if (f.isEmpty()) {
				continue;
			}
			String[] alias = f.split("(?i)\\s+as\\s+");
			Object v = obj.get(alias[0].trim());
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof LocaleString) {
				v = ((LocaleString) v).getLocaleValue();
			}
			row.set((alias.length > 1 ? alias[1] : alias[0]).trim().toLowerCase(Locale.ROOT), v);
		}
		return row;
	}
}
