/*
 * Tests the portal main console container and three scheme dialogs. setUp logs in user 2 and seeds
 * cloud C1 with two apps on home form F1: gl open to all users, ap not. The tests open
 * pc_main_console for a given app, hide the home tab through a public parameter, pick the new
 * portal's start tab and custom scheme, list the schemes a user can switch to, and add an app into
 * a tenant app scheme.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Host;
import host.Store;
import kd.bos.mvc.form.FormView;

class PortalContainerTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 2L, "name", "lee", "enable", true);
		Host.login(2L);
		// A1 refers to the cloud row returned by put, A2 to its id C1.
		Object cloud = Store.put("bos_devportal_bizcloud", "id", "C1", "number", "fi", "name", "Finance", "seq", 1);
		Store.put("bos_formmeta", "id", "F1", "number", "app_homepage", "name", "home", "bizappid", "A1");
		Store.put("bos_devportal_bizapp", "id", "A1", "number", "gl", "name", "Ledger", "bizcloud", cloud, "alluserapp", true, "mainformid", "F1");
		Store.put("bos_devportal_bizapp", "id", "A2", "number", "ap", "name", "Payables", "bizcloud", "C1", "alluserapp", false, "mainformid", "F1");
	}

	/**
	 * Builds a map from alternating key/value pairs; each key is cast to String.
	 */
	static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void theContainerOpensTheAppItIsGiven() {
		FormView main = Host.open("pc_main_console", params("appNumber", "gl"));
		String screen = Host.screen(main);
		// gl opens its home form app_homepage as a tab inside pc_main_console.
		assertTrue(screen.contains("tab app_homepage [") && screen.contains("] in pc_main_console"), screen);
		// ap has alluserapp false and no permission rows, so it is not opened and the screen shows
		// an authorisation tip.
		assertTrue(Host.screen(Host.open("pc_main_console", params("appNumber", "ap"))).contains("not opened: 请通知管理员对该应用授权。"));
		FormView page = Host.open("app_homepage");
		// With isOpenPage and the id of a page that is already open, the console activates that
		// page, which then shows an activate action.
		main = Host.open("pc_main_console", params("appNumber", "gl", "isOpenPage", "true", "pageId", page.getPageId()));
		assertTrue(Host.screen(main).contains("tab app_homepage [") && Host.screen(page).contains("action activate: " + page.getPageId()));
		// cm has no mainformid, so the console shows the tip that the app home page is not
		// configured.
		Store.put("bos_formmeta", "id", "F2", "number", "empty_home", "name", "none", "bizappid", "A3");
		Store.put("bos_devportal_bizapp", "id", "A3", "number", "cm", "name", "Cash", "bizcloud", "C1", "alluserapp", true);
		assertTrue(Host.screen(Host.open("pc_main_console", params("appNumber", "cm"))).contains("tip: 应用首页没有配置，请配置后再试！"));
	}

	@Test
	void theHomeTabIsHiddenWhenTheParameterSaysSo() {
		assertTrue(!Host.screen(Host.open("pc_main_console")).contains("hidden: tabpageap"));
		// With hidehometab true the console hides tabpageap and records isHideHomeTab on its show
		// parameter.
		Store.put("bos_publicparam", "key", "hidehometab", "value", true);
		FormView main = Host.open("pc_main_console");
		assertTrue(Host.screen(main).contains("hidden: tabpageap"));
		assertEquals(Boolean.TRUE, main.getFormShowParameter().getCustomParam("isHideHomeTab"));
	}

	@Test
	void theNewPortalShowsTheConfiguredTabAndItsOwnGrid() {
		// Without mainpage_tab_key the new console starts on tabpageap.
		assertTrue(Host.screen(Host.open("pc_main_console_new")).contains("currenttab=tabpageap"));
		Store.put("bos_publicparam", "key", "mainpage_tab_key", "value", "appbeta");
		// A custom scheme created by user 2 for pc_main_console_new; the console keeps its pk in
		// pgCache_currentScheme and sets pgCache_IsCustomMainPage to "true".
		long custom = (Long) Store.put("portal_scheme", "number", "c", "name", "c", "schemetype", "1", "pagetype", "custom",
				"formnum", "pc_main_console_new", "enable", "1", "isedit", "1", "ismultiorg", "1", "creator", 2L, "layout", "[]").getPkValue();
		FormView main = Host.open("pc_main_console_new");
		assertTrue(Host.screen(main).contains("currenttab=appbeta"), Host.screen(main));
		assertEquals(String.valueOf(custom), main.pageCache.get("pgCache_currentScheme"));
		assertEquals("true", main.pageCache.get("pgCache_IsCustomMainPage"));
	}

	@Test
	void switchScheme() {
		// User 2 holds role 5: S2 (type 2, objectids 5) is listed as a role scheme, S4 (type 4,
		// objectids 9) is left out, and S1 (type 1) is the everyone scheme.
		Store.put("perm_userrole", "user", 2L, "role", Store.put("perm_role", "id", 5L, "number", "r1", "name", "clerks"));
		Store.put("smc_scheme", "scene", "0", "type", "2", "objectids", "5", "name", "clerk desk", "number", "S2");
		Store.put("smc_scheme", "scene", "0", "type", "4", "objectids", "9", "name", "other org", "number", "S4");
		Object all = Store.put("smc_scheme", "scene", "0", "type", "1", "name", "everyone", "number", "S1").getPkValue();
		// The personal setting adds a personal row, giving 3 rows in all: personal, role and
		// everyone.
		kd.bos.servicehelper.user.UserConfigServiceHelper.setSetting(2L, "mainPersonalScheme", "{\"id\":\"77\"}");
		FormView sw = Host.open("bos_portal_switchscheme", params("scene", "0"));
		String screen = Host.screen(sw);
		assertTrue(screen.contains("entry schemelist (3 rows)") && screen.contains("schemename=我的方案") && screen.contains("schemetype=角色方案")
				&& screen.contains("schemetype=全员方案") && !screen.contains("other org"), screen);
		// Row 2 is the everyone scheme, so OK returns the pk of S1.
		Host.rowClick(sw, "schemelist", 2);
		Host.click(sw, "btnok");
		assertTrue(sw.closed);
		assertEquals(String.valueOf(all), sw.returnData);
	}

	@Test
	void assignSchemeAddsTheAppToTheSchemeOfItsCloud() {
		// A type 2 tenant scheme holding an empty JSON array.
		Object row = Store.put("tenant_appscheme", "type", "2", "appscheme", "[]").getPkValue();
		FormView assign = Host.open("bos_portal_assignscheme", params("uploadapp", true, "appid", "A1"));
		// Option 2 writes into the type 2 row: the first group gets cloud C1 at index 0 and app gl
		// at index 1.
		Host.setValue(assign, "radiogroupfield", "2");
		Host.click(assign, "btnok");
		assertTrue(assign.closed && "success".equals(assign.returnData));
		JSONArray scheme = JSONArray.parseArray(Store.get("tenant_appscheme", row).getString("appscheme"));
		assertEquals("C1", scheme.getJSONArray(0).getJSONObject(0).getString("id"));
		assertEquals("gl", scheme.getJSONArray(0).getJSONObject(1).getString("number"));
		// Option 1 has no matching scheme row, and option 3 needs a specific org, so both show a
		// message.
		Host.setValue(assign = Host.open("bos_portal_assignscheme", params("uploadapp", true, "appid", "A1")), "radiogroupfield", "1");
		Host.click(assign, "btnok");
		assertTrue(Host.screen(assign).contains("当前组织或角色不存在应用方案"));
		Host.setValue(assign = Host.open("bos_portal_assignscheme"), "radiogroupfield", "3");
		Host.click(assign, "btnok");
		assertTrue(Host.screen(assign).contains("message: 特定组织不能为空！"));
	}
}
