// Stand-in database access: runs the given SQL on the stand-in H2 database, values as parameters.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import host.Database;
import kd.bos.id.ID;

public class DB {
	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		// the platform's SQL takes "select top n ...": H2 takes a limit
		sql = sql.replaceFirst("(?is)^\\s*select\\s+top\\s+(\\d+)\\s+(.*)$", "select $2 limit $1");
		// the platform's SQL writes timestamps as the JDBC escape {ts'date  time'}: H2 takes TIMESTAMP 'date time'
		sql = sql.replaceAll("\\{ts\\s*'(\\S+)\\s+(\\S+)'\\}", "TIMESTAMP '$1 $2'");
		PreparedStatement ps = Database.connection().prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
				if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
					v = new java.sql.Timestamp(((java.util.Date) v).getTime());
				}
				ps.setObject(i + 1, v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
			}
		}
		return ps;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	/**
	 * The route argument is ignored in this stub, which runs every statement on its one database,
	 * unlike the platform, where a route selects the database that the SQL runs on.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		synchronized (Database.class) {
			try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
			}
		}
	}

	/** The query's rows, read in full (CLOB values as text; column names lower-cased). */
	public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			java.sql.ResultSetMetaData md = rs.getMetaData();
			List<String> columns = new java.util.ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT));
			}
			List<Object[]> rows = new java.util.ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; i++) {
					Object v = rs.getObject(i + 1);
					row[i] = v instanceof java.sql.Clob ? rs.getString(i + 1) : v;
				}
				rows.add(row);
			}
			return new kd.bos.algo.ListDataSet(columns, rows);
		});
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		update(route, sql, params);
		return true;
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		synchronized (Database.class) {
			try (PreparedStatement ps = prepare(sql, params)) {
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
			}
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		int[] counts = new int[paramsList.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = update(route, sql, paramsList.get(i));
		}
		return counts;
	}

	public static boolean exitsTable(DBRoute route, String tableName) {
		try {
			Connection c = Database.connection();
			try (ResultSet rs = c.getMetaData().getTables(null, null, tableName.toUpperCase(java.util.Locale.ROOT), null)) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long genLongId(String tableName) {
		return ID.genLongId();
	}
}
