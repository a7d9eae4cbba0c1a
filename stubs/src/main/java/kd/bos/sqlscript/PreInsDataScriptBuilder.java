// Stand-in pre-insert data script builder: INSERT statements for the rows of a table that match a condition.
package kd.bos.sqlscript;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
	/** {"sql": one INSERT per row of table (the given fields) where the condition holds}. */
	public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, Object p1, Object p2) {
		StringBuilder sql = new StringBuilder();
		DB.query(route, "select " + fields + " from " + table + " where " + where, null, rs -> {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder values = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					Object v = rs.getObject(i);
					if (v instanceof java.sql.Clob) {
						v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
					}
					values.append(i > 1 ? ", " : "").append(v == null ? "null" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
				}
				sql.append("insert into ").append(table).append(" (").append(fields.trim()).append(") values (").append(values).append(");\n");
			}
			return null;
		});
		Map<String, Object> result = new HashMap<>();
		result.put("sql", sql.toString());
		return result;
	}
}
