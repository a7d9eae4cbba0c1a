// Stand-in list data provider: reads a list's rows (its entity, filters and order) from the store.
package kd.bos.mvc.list;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
	private String entityId;
	private QFilter[] filters;
	private String orderBy;

	/** Host side: what the list asks for. */
	public void setQuery(String entityId, QFilter[] filters, String orderBy) {
		this.entityId = entityId;
		this.filters = filters;
		this.orderBy = orderBy;
	}

	public DynamicObjectCollection getData(int start, int limit) {
		List<DynamicObject> rows = Store.find(entityId, filters, orderBy);
		DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
		for (int i = start; i < rows.size() && i - start < limit; i++) {
			out.add(rows.get(i));
		}
		return out;
	}
}
