// Stand-in writer of pre-insert data files: runs the INSERT/DELETE statements of a data file (one per line, ending with ";").
package kd.bos.sqlscript;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptWriter {
	public void insertPreInsData(InputStream in) throws IOException {
		for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\r?\\n")) {
			String sql = line.trim();
			if (sql.endsWith(";")) {
				DB.execute(DBRoute.basedata, sql.substring(0, sql.length() - 1));
			}
		}
	}
}
