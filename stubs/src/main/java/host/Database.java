// Stand-in database: one in-memory H2 database, created from db/schema.sql, behind every DB route.
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
	private static Connection connection;

	public static synchronized Connection connection() {
		try {
			if (connection == null) {
				connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
				createSchema();
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops every table and creates the schema again. */
	public static synchronized void reset() {
		if (connection == null) {
			return;
		}
		try (Statement st = connection.createStatement()) {
			st.execute("DROP ALL OBJECTS");
			createSchema();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void createSchema() throws SQLException {
		try (InputStream in = Database.class.getResourceAsStream("/db/schema.sql")) {
			if (in == null) {
				return;
			}
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			try (Statement st = connection.createStatement()) {
				for (String stmt : sql.replaceAll("(?m)^--.*$", "").split(";")) {
					if (!stmt.trim().isEmpty()) {
						st.execute(stmt);
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
