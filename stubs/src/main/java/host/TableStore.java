// Stand-in store of entities kept in H2 tables (table= and columns=field:COLUMN in the entity's definition; multi-language
// fields in ltable= with lcolumns=field:COLUMN, one row per language: FPKID, FID, FLOCALEID).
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

	/** the multi-language table and its field -> column (empty when none) */
	String ltable;
	Map<String, String> lcolumns = Map.of();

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
		TableStore ts = new TableStore(entity, def.get("table", null), def.pairs("columns"));
		ts.ltable = def.get("ltable", null);
		ts.lcolumns = def.pairs("lcolumns");
		return ts;
	}

	private String idColumn() {
		return columns.getOrDefault("id", "FID");
	}

	List<DynamicObject> rows() {
		List<DynamicObject> rows = DB.query(DBRoute.base, "select * from " + table, rs -> {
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
		if (ltable != null) {
			// a multi-language field reads as an empty OrmLocaleValue when it has no language rows, as the ORM loads it
			Map<String, DynamicObject> byId = new java.util.HashMap<>();
			rows.forEach(r -> {
				byId.put(String.valueOf(r.getPkValue()), r);
				lcolumns.keySet().forEach(f -> r.set(f, new kd.bos.dataentity.entity.OrmLocaleValue()));
			});
			DB.query(DBRoute.base, "select * from " + ltable, rs -> {
				while (rs.next()) {
					DynamicObject r = byId.get(String.valueOf(rs.getObject("FID")));
					for (Map.Entry<String, String> c : lcolumns.entrySet()) {
						if (r != null) {
							((LocaleString) r.get(c.getKey())).put(rs.getString("FLOCALEID"), rs.getString(c.getValue()));
						}
					}
				}
				return null;
			});
		}
		// a basedata field (basedata=field:entity) holds the referenced entity, as in the entity store
		Map<String, String> basedata = FormDef.find(entity).pairs("basedata");
		for (DynamicObject obj : rows) {
			basedata.forEach((field, ref) -> {
				DynamicObject target = obj.get(field) == null ? null : Store.get(ref, obj.get(field));
				if (target != null) {
					obj.set(field, target);
				}
			});
		}
		return rows;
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
				} else if (v instanceof Boolean) {
					// boolean fields are kept as '1' / '0'
					v = (Boolean) v ? "1" : "0";
				} else if (v instanceof LocaleString) {
					v = ((LocaleString) v).getLocaleValue();
				} else if (v instanceof Map) {
					// a multi-language value given as a map of language -> text
					v = LocaleString.fromMap((Map<?, ?>) v).getLocaleValue();
				}
				cols.add(c.getValue());
				vals.add(v);
			}
		}
		delete(obj.getPkValue());
		String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
		DB.update(DBRoute.base, "insert into " + table + " (" + String.join(",", cols) + ") values (" + marks + ")",
				vals.toArray());
		if (ltable != null) {
			java.util.Set<String> langs = new java.util.LinkedHashSet<>();
			lcolumns.keySet().forEach(f -> {
				if (obj.get(f) instanceof LocaleString) {
					langs.addAll(((LocaleString) obj.get(f)).keySet());
				} else if (obj.get(f) != null) {
					langs.add(String.valueOf(kd.bos.context.RequestContext.get() == null ? "zh_CN" : kd.bos.context.RequestContext.get().getLang()));
				}
			});
			for (String lang : langs) {
				List<String> lcols = new ArrayList<>(List.of("FPKID", "FID", "FLOCALEID"));
				List<Object> lvals = new ArrayList<>(List.of(String.valueOf(kd.bos.id.ID.genLongId()), obj.getPkValue(), lang));
				lcolumns.forEach((f, col) -> {
					Object v = obj.get(f);
					lcols.add(col);
					lvals.add(v instanceof LocaleString ? ((LocaleString) v).get(lang) : v == null ? null : v.toString());
				});
				DB.update(DBRoute.base, "insert into " + ltable + " (" + String.join(",", lcols) + ") values ("
						+ String.join(",", java.util.Collections.nCopies(lcols.size(), "?")) + ")", lvals.toArray());
			}
		}
	}

	boolean delete(Object id) {
		if (ltable != null) {
			DB.update(DBRoute.base, "delete from " + ltable + " where FID = ?", new Object[] { id });
		}
		return DB.update(DBRoute.base, "delete from " + table + " where " + idColumn() + " = ?", new Object[] { id }) > 0;
	}
}
