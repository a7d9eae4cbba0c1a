// Stand-in control schema service: the INSERT statement of a stored control schema (store entity bos_controlschema).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class ControlSchemaServiceHelper {
	public static String getInsertSql(String schemaId) {
		DynamicObject row = host.Store.get("bos_controlschema", schemaId);
		if (row == null) {
			return "";
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		row.values().forEach((k, v) -> {
			cols.append(cols.length() == 0 ? "" : ",").append("f").append(k);
			vals.append(vals.length() == 0 ? "" : ",").append("'").append(String.valueOf(v).replace("'", "''")).append("'");
		});
		return "insert into t_bas_controlschema (" + cols + ") values (" + vals + ");";
	}
}
