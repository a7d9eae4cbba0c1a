// Stand-in data service: reads and creates data entities in the entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return Store.create(entityName);
	}

	/**
	 * selectProperties is ignored in this stub, so each returned entity carries every stored
	 * property, whereas the platform loads only the listed properties.
	 */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return Store.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> rows = Store.find(entityName, filters, orderBy);
		return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.get(type.getName(), pk);
			if (obj != null) {
				out.add(obj);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.get(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Store.get(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> rows = Store.find(entityName, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * This stub does not use a cache: this and the other loadSingleFromCache and loadFromCache
	 * overloads read the entity store on each call, where the platform serves them from its cache.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadFromCache(entityName, selectProperties, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (DynamicObject obj : Store.find(entityName, filters, orderBy)) {
			out.put(obj.getPkValue(), obj);
		}
		return out;
	}

	public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] dataEntities) {
		Object[] ids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			ids[i] = host.Store.save(dataEntities[i]);
		}
		return ids;
	}
}
