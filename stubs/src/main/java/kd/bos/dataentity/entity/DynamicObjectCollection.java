// Stand-in entry rows: a list of data entities of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("entry"), null);
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	/** Rows added since the data was loaded from the store. */
	public List<DynamicObject> getInsertRows() {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : this) {
			if (!row.isFromDatabase()) {
				rows.add(row);
			}
		}
		return rows;
	}
}
