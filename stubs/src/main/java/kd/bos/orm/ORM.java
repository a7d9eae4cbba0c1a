// Stand-in ORM: entity types by entity id.
package kd.bos.orm;

import kd.bos.entity.MainEntityType;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	/** The store rows of an entity that pass the filters, as a data set of the named fields (a column name fxxx reads property xxx). */
	public kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String fields, kd.bos.orm.query.QFilter[] filters) {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (String f : fields.split(",")) {
			names.add(f.trim().toLowerCase(java.util.Locale.ROOT));
		}
		java.util.List<Object[]> rows = new java.util.ArrayList<>();
		for (kd.bos.dataentity.entity.DynamicObject row : host.Store.find(entityName, filters, null)) {
			Object[] values = new Object[names.size()];
			for (int i = 0; i < values.length; i++) {
				String n = names.get(i);
				values[i] = row.containsProperty(n) || !n.startsWith("f") ? row.get(n) : row.get(n.substring(1));
			}
			rows.add(values);
		}
		return new kd.bos.algo.ListDataSet(names, rows);
	}

	/** The number of stored rows of an entity that pass the filters. */
	public int count(String algoKey, String entityName, kd.bos.orm.query.QFilter[] filters) {
		return host.Store.find(entityName, filters).size();
	}

	public long genLongId(String entityName) {
		return kd.bos.id.ID.genLongId();
	}

	public long[] genLongIds(String entityName, int count) {
		return kd.bos.id.ID.genLongIds(count);
	}

	/** The stored entity of that id (null when none). */
	public Object getById(String entityName, Object id) {
		return host.Store.get(entityName, id);
	}

	public MainEntityType getDataEntityType(String entityName) {
		return new MainEntityType(entityName);
	}
}
