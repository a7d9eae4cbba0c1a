/*
 * Tests the gray-release app form and its list. OutsideServer is started, and the form's product
 * lookups reach it through the mc.server.url property. Setup stores two users with user 1 as
 * administrator, plus four app-group rows: three under cluster1 across products prod_a and prod_b,
 * and one under another cluster. The main test follows one record through save, disable, enable
 * and delete. It uses strategies to read each mc_graystrategy record as "datacenterid data".
 * Further tests check that an empty version is refused before anything is sent, that a failing
 * upgrade-centre address leaves the product combo empty, and that a non-administrator cannot open
 * the list.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;

class GatedLaunchAppTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("bos_user", "id", 7L, "name", "tester");
		Store.put("perm_admin", "user", 1L);
		Store.put("mc_grayappgroup", "clusternumber", "cluster1", "prodnum", "prod_a", "appid", "bos", "version", "5.0.1");
		Store.put("mc_grayappgroup", "clusternumber", "cluster1", "prodnum", "prod_a", "appid", "hr", "version", "5.0.1");
		Store.put("mc_grayappgroup", "clusternumber", "cluster1", "prodnum", "prod_b", "appid", "fi", "version", "4.0");
		Store.put("mc_grayappgroup", "clusternumber", "other", "prodnum", "x", "appid", "y", "version", "1");
		Host.login(1L);
	}

	/** What the upgrade centre was sent, one entry list per call. */
	private static List<String> strategies() {
		// Each entry reads, for example, "100 [{...}]": data center 100 followed by the JSON array
		// that was sent.
		return Store.find("mc_graystrategy").stream().map(s -> s.getString("datacenterid") + " " + s.getString("data"))
				.collect(Collectors.toList());
	}

	@Test
	void grayAppIsSavedEnabledDisabledAndDeletedAndEachSendsTheStrategy() {
		FormView view = Host.open("gated_launch_user_app");
		String screen = Host.screen(view);
		// The row under the other cluster is left out, so only prod_a and prod_b are offered.
		assertTrue(screen.contains("control prodnum: {items=[prod_a, prod_b]}"), screen);
		assertEquals("5.0.1", view.getModel().getValue("version"));
		// With prod_a preselected, its two rows share version 5.0.1, and their app ids are joined
		// with a comma in row order.
		assertEquals("bos,hr", view.getModel().getValue("appids"));
		Host.setValue(view, "prodnum", "prod_b");
		assertEquals("4.0", view.getModel().getValue("version"));
		assertEquals("fi", view.getModel().getValue("appids"));
		Host.setValue(view, "user", new Object[] { 7L });
		assertTrue(Host.invokeOperation(view, "save").isSuccess());
		assertEquals(1, Store.find("gated_launch_user_app").size());
		assertEquals(1, strategies().size());
		// A save sends one strategy to data center 100, with appGroup taken from the version and
		// users listed as string ids.
		assertTrue(strategies().get(0).matches("100 \\[\\{.*\\}\\]"), strategies().toString());
		assertTrue(strategies().get(0).contains("\"appIds\":\"fi\"") && strategies().get(0).contains("\"appGroup\":\"4.0\"")
				&& strategies().get(0).contains("\"prodNum\":\"prod_b\"") && strategies().get(0).contains("\"users\":[\"7\"]"), strategies().toString());

		Object pk = view.getModel().getDataEntity().getPkValue();
		FormView list = Host.open("gated_launch_user_app_list");
		String opened = Host.screen(Host.listRowDoubleClick(list, pk));
		// A saved record opened from the list shows its product locked against change.
		assertTrue(opened.contains("prodnum=prod_b") && opened.contains("locked: prodnum"), opened);
		Host.selectRows(list, pk);
		Host.invokeOperation(list, "disable");
		assertEquals("0", Store.get("gated_launch_user_app", pk).getString("enable"));
		// Disabling sends a strategy without users; enabling sends the user list again. After
		// delete there have been four sends, one per operation.
		assertFalse(strategies().get(1).contains("users"), strategies().toString());
		Host.invokeOperation(list, "enable");
		assertTrue(strategies().get(2).contains("\"users\":[\"7\"]"), strategies().toString());
		Host.invokeOperation(list, "delete");
		assertEquals(0, Store.find("gated_launch_user_app").size());
		assertTrue(strategies().get(3).contains("\"prodNum\":\"prod_b\""), strategies().toString());
		assertEquals(4, strategies().size());
	}

	@Test
	void saveRefusesEmptyVersionAndSendsNothing() {
		FormView view = Host.open("gated_launch_user_app");
		Host.setValue(view, "version", "");
		OperationResult result = Host.invokeOperation(view, "save");
		assertFalse(result.isSuccess());
		// The version check runs before saving and before any strategy is sent.
		assertTrue(Host.screen(view).contains("“版本”不能为空。"), Host.screen(view));
		assertTrue(Store.find("gated_launch_user_app").isEmpty());
		assertTrue(strategies().isEmpty());
	}

	@Test
	void withoutUpgradeCentreLoginTheProductComboStaysEmpty() {
		String url = System.getProperty("mc.server.url");
		// The suffixed address makes the upgrade-centre calls fail. The finally block restores the
		// property so later tests reach the server again.
		System.setProperty("mc.server.url", url + "/nowhere");
		try {
			FormView view = Host.open("gated_launch_user_app");
			assertTrue(Host.screen(view).contains("control prodnum: {items=[]}"), Host.screen(view));
			assertEquals(null, view.getModel().getValue("version"));
		} finally {
			System.setProperty("mc.server.url", url);
		}
	}

	@Test
	void onlyAdministratorsOpenTheGrayAppList() {
		// User 7 has no perm_admin row, so the list closes right after opening and shows the
		// administrator message.
		Host.login(7L);
		FormView list = Host.open("gated_launch_user_app_list");
		assertTrue(list.closed);
		assertTrue(Host.screen(list).contains("not opened: 当前用户不是管理员，不能使用管理员功能。"), Host.screen(list));
	}
}
