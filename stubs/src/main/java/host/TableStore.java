// Stand-in store of entities kept in H2 tables (table= and columns=field:COLUMN in the entity's definition).
package host;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class TableStore {
	final String entity;
	final String table;
	/** field -> column */
	final Map<String, String> columns;

	private TableStore(String entity, String table, Map<String, String> columns) {
		this.entity = entity;
		this.table = table;
		this.columns = columns;
	}

	static TableStore of(String entity) {
		FormDef def = FormDef.find(entity);
		if (def == null || def.get("table", null) == null) {
			return null;
		}
		return new TableStore(entity, def.get("table", null), def.pairs("columns"));
	}

	private String idColumn() {
		return columns.getOrDefault("id", "FID");
	}

	List<DynamicObject> rows() {
		return DB.query(DBRoute.base, "select * from " + table, rs -> {
			List<DynamicObject> out = new ArrayList<>();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				DynamicObject obj = Store.create(entity);
				for (Map.Entry<String, String> c : columns.entrySet()) {
					obj.set(c.getKey(), value(rs, md, c.getValue()));
				}
				obj.setFromDatabase(true);
				out.add(obj);
			}
			return out;
		});
	}

	private static Object value(ResultSet rs, ResultSetMetaData md, String column) throws java.sql.SQLException {
		Object v = rs.getObject(column);
		if (v instanceof java.sql.Timestamp) {
			return new java.util.Date(((java.sql.Timestamp) v).getTime());
		}
		if (v instanceof java.sql.Clob) {
			java.sql.Clob c = (java.sql.Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		return v;
	}

	void save(DynamicObject obj) {
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (Map.Entry<String, String> c : columns.entrySet()) {
			if (obj.containsProperty(c.getKey())) {
				Object v = obj.get(c.getKey());
				if (v instanceof DynamicObject) {
					v = ((DynamicObject) v).getPkValue();
				} else if (v instanceof LocaleString) {
					v = ((LocaleString) v).getLocaleValue();
				}
				cols.add(c.getValue());
				vals.add(v);
			}
		}
		delete(obj.getPkValue());
		String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
		DB.update(DBRoute.base, "insert into " + table + " (" + String.join(",", cols) + ") values (" + marks + ")",
				vals.toArray());
	}

	boolean delete(Object id) {
		return DB.update(DBRoute.base, "delete from " + table + " where " + idColumn() + " = ?", new Object[] { id }) > 0;
	}
}
