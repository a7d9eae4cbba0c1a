// Stand-in reader of referenced data: entry rows holding "field_id" get the referenced entity (basedata= of the entry's entity).
package kd.bos.data;

import java.util.Map;

import host.FormDef;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
	public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
		FormDef def = FormDef.find(type.parentEntity);
		Map<String, String> basedata = def == null ? Map.of() : def.pairs("basedata");
		for (DynamicObject row : rows) {
			basedata.forEach((field, entity) -> {
				Object id = row.containsProperty(field + "_id") ? row.get(field + "_id") : null;
				if (id != null) {
					row.set(field, Store.get(entity, id));
				}
			});
		}
	}
}
