// Stand-in management-centre main database: an in-memory H2 database of tenants and their users, which the settings mcdbdriver_ksql and mcdburl_ksql point at.
package host;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class McDatabase {
	private static final String URL = "jdbc:h2:mem:mc;DB_CLOSE_DELAY=-1";

	/** Creates the tables empty (again) and points the settings at the database (its URL given encoded, as the platform keeps it). */
	public static void start() {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("DROP ALL OBJECTS");
			st.execute("CREATE TABLE t_mc_tenant (fid VARCHAR(64) PRIMARY KEY, fname VARCHAR(255))");
			st.execute("CREATE TABLE t_mc_tenantuser (ftenantid VARCHAR(64), fuid VARCHAR(64))");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("mcdbdriver_ksql", "org.h2.Driver");
		System.setProperty("mcdburl_ksql", URLEncoder.encode(URL, StandardCharsets.UTF_8));
	}

	/** Adds a tenant and its users (their user-centre ids), as the management centre's administrator would. */
	public static void putTenant(String id, String name, String... uids) {
		try (Connection c = DriverManager.getConnection(URL);
				PreparedStatement tenant = c.prepareStatement("INSERT INTO t_mc_tenant (fid, fname) VALUES (?, ?)");
				PreparedStatement user = c.prepareStatement("INSERT INTO t_mc_tenantuser (ftenantid, fuid) VALUES (?, ?)")) {
			tenant.setString(1, id);
			tenant.setString(2, name);
			tenant.executeUpdate();
			for (String uid : uids) {
				user.setString(1, id);
				user.setString(2, uid);
				user.executeUpdate();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
