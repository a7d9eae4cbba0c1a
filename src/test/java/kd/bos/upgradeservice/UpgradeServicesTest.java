/*
 * Runs the upgrade services on the shared in-memory database and checks the rows they leave. setUp
 * resets the host and empties t_bas_cardconfig; the other tables are filled only by the test that
 * reads them. column reads the first column of a query, one string per row in order, and sql runs
 * a statement with parameters. The tests check that the parameter service rewrites only
 * public/common rows, that the card service edits only the matching card row and logs its id, and
 * that the portal service does nothing until the portalscheme build flag is set.
 */
package kd.bos.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class UpgradeServicesTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		// Host.reset leaves the database alone, so card rows from earlier tests would otherwise
		// stay and shift the ordered results.
		DB.execute(DBRoute.basedata, "delete from t_bas_cardconfig");
	}

	private static List<String> column(String sql) {
		return DB.query(DBRoute.basedata, sql, rs -> {
			List<String> out = new java.util.ArrayList<>();
			while (rs.next()) {
				out.add(rs.getString(1));
			}
			return out;
		});
	}

	private static void sql(String sql, Object... params) {
		DB.execute(DBRoute.basedata, sql, params);
	}

	@Test
	void publicParametersShowAllContent() {
		// The public/common row gets a new showcontent; its key "a" must survive the rewrite.
		sql("insert into t_bas_sysparameter (fid, fsubsystem, fdata) values (?, ?, ?)", 1L, "public/common", "{\"a\":1,\"showcontent\":\",1,\"}");
		sql("insert into t_bas_sysparameter (fid, fsubsystem, fdata) values (?, ?, ?)", 2L, "bos/other", "{\"a\":2}");
		UpgradeResult r = Host.upgrade("BaseSysParameterUpgradeService", "1.0");
		assertTrue(r.isSuccess(), r.getErrorInfo());
		List<String> data = column("select fdata from t_bas_sysparameter order by fid");
		assertEquals(",1,2,3,4,5,6,", JSON.parseObject(data.get(0)).getString("showcontent"));
		assertEquals(1, JSON.parseObject(data.get(0)).getIntValue("a"));
		// A row of another subsystem keeps its JSON text exactly.
		assertEquals("{\"a\":2}", data.get(1));
	}

	@Test
	void ctsCardsPointAtTheNewMenu() {
		sql("insert into t_bas_cardconfig (fid, fmainpageid, fconfig) values (?, ?, ?)", 1L, 422873600144480256L, "{\"/8MF+2XNW7ZP\":{\"m\":\"/8MF+2XNW7ZP\"}}");
		// Same config key but another fmainpageid: this row must stay as it is.
		sql("insert into t_bas_cardconfig (fid, fmainpageid, fconfig) values (?, ?, ?)", 2L, 1L, "{\"/8MF+2XNW7ZP\":{}}");
		UpgradeResult r = Host.upgrade(CtsSchemeUpgradeService.class, "1.0");
		assertTrue(r.isSuccess(), r.getErrorInfo());
		// The log lists the ids of the rows it changed, here only row 1.
		assertTrue(r.getLog().endsWith("updateIds:[\"1\"]"), r.getLog());
		assertEquals(List.of("{\"/8N1Z9UMOC=U\":{\"m\":\"/8N1Z9UMOC=U\"}}", "{\"/8MF+2XNW7ZP\":{}}"), column("select fconfig from t_bas_cardconfig order by fid"));
	}

	@Test
	void presetSchemesAreRewrittenOnlyWhenFlagged() {
		sql("insert into t_bas_mainpagelayout (fid, fnumber) values (?, ?)", 415616588000032768L, "old");
		UpgradeResult r = Host.upgrade(PortalSchemeUpgradeService.class, "1.0");
		// With no portalscheme flag the service only logs that there is nothing to run and leaves
		// the layout row as it is.
		assertEquals("PortalSchemeUpgradeService no data execute", r.getLog());
		sql("insert into t_bas_new_build_flag (fid, fflag) values (?, ?)", 1L, "portalscheme");
		r = Host.upgrade(PortalSchemeUpgradeService.class, "1.0");
		assertTrue(r.isSuccess(), r.getLog());
		// Once flagged, the preset row's fnumber is replaced and further layout rows are added,
		// three rows in all ordered by fid.
		assertEquals(List.of("415616588000032768", "422873600144480256", "BD-000001"), column("select fnumber from t_bas_mainpagelayout order by fid"));
		assertEquals("常用功能", column("select fcardtitle from t_bas_cardconfig_l where fpkid = '2ATA6S8B4X5U'").get(0));
	}
}
