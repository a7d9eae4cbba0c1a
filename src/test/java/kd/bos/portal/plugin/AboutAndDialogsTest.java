/*
 * Tests the two About pages and several small portal dialogs. The About pages read installed
 * products from t_bas_industry_version, which version() fills directly. The assertions show which
 * panels are hidden and how version strings are formatted. The dialogs take their input as custom
 * params and hand a result back through returnData when btnok is clicked; on cancel they return
 * nothing.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

class AboutAndDialogsTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
	}

	/**
	 * Inserts one product version row; the id joins product and version, so one product can hold
	 * rows for distinct versions, and all rows share one upgrade time.
	 */
	private static void version(String product, String version) {
		DB.update(DBRoute.meta, "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values (?, ?, ?, ?)",
				new Object[] { product + version, product, version, Timestamp.valueOf("2026-01-02 00:00:00") });
	}

	@Test
	void newAboutShowsInstalledVersionsAndNoLicence() {
		version("cosmic_bos", "5.0.1.2");
		version("constellation_fi", "2.1");
		FormView view = Host.open("bos_portal_about_new");
		String screen = Host.screen(view);
		assertEquals("V5.0.1", view.getModel().getValue("cs_version_num"), screen);
		assertEquals("V2.1", view.getModel().getValue("ccs_version_num"), screen);
		// No licence data is stored, so the licence version stays null.
		assertNull(view.getModel().getValue("cs_lic_version_num"), screen);
		assertFalse(screen.contains("hidden: constellation_panel"), screen);
		assertTrue(screen.contains("hidden: galaxy_panel"), screen);
		// The logo differs by language: 101_44 under the default login, and 186_44 under en_US in
		// the next test.
		assertTrue(screen.contains("gycp_logo_101_44"), screen);
	}

	@Test
	void newAboutWithoutTheIndustryVersionHidesItsPanel() {
		version("cosmic_bos", "5.0");
		// Without a constellation_fi row the industry panel is hidden.
		Host.login(1L, "100", "tenant", Lang.en_US);
		FormView view = Host.open("bos_portal_about_new");
		String screen = Host.screen(view);
		assertTrue(screen.contains("hidden: constellation_panel"), screen);
		assertFalse(screen.contains("hidden: cosmic_panel"), screen);
		assertTrue(screen.contains("gycp_logo_186_44"), screen);
	}

	@Test
	void oldAboutShowsBosAndBizVersionsWithoutLicencePanels() {
		version("cosmic_bos", "5.0");
		version("cosmic_biz", "6.1");
		FormView view = Host.open("bos_portal_about");
		String screen = Host.screen(view);
		// The old page prefixes COSMIC to the bos version and CONSTELLATION to the biz version.
		assertEquals("COSMICV5.0", view.getModel().getValue("version"), screen);
		assertEquals("CONSTELLATIONV6.1", view.getModel().getValue("bizversion"), screen);
		assertTrue(screen.contains("shown: bosflexpanelap1"), screen);
		assertTrue(screen.contains("hidden: bosflexpanelap3"), screen);
		assertNull(view.getModel().getValue("licversion"), screen);
	}

	@Test
	void appInfoEditReturnsEditedNames() {
		JSONObject info = new JSONObject();
		info.put("appid", "app1");
		// appname arrives as a JSON string mapping languages to names and is shown as a
		// LocaleString in the current language.
		info.put("appname", "{\"zh_CN\":\"财务\",\"en_US\":\"Finance\"}");
		info.put("description", "");
		info.put("issetdefault", Boolean.TRUE);
		info.put("apps", "[]");
		FormView view = Host.open("bos_devp_runtimeinfoedit", Map.of("appinfo", info));
		assertEquals("财务", ((LocaleString) view.getModel().getValue("appname")).getLocaleValue());
		Host.setValue(view, "appname", new LocaleString("总账"));
		Host.click(view, "btnok");
		// The returned map renames keys: appid comes back as bizappid, and issetdefault is passed
		// through.
		Map<String, Object> back = (Map<String, Object>) view.returnData;
		assertTrue(view.closed);
		assertEquals("app1", back.get("bizappid"));
		assertEquals("总账", ((LocaleString) back.get("appname")).getLocaleValue());
		assertEquals(Boolean.TRUE, back.get("issetdefault"));
	}

	@Test
	void cloudInfoEditRejectsNameThatIsNotJson() {
		JSONObject info = new JSONObject();
		info.put("cloudid", "c1");
		info.put("cloudname", "not json");
		// A cloud name that is not JSON makes opening fail with KDBizException; valid JSON opens,
		// and OK returns it as bizcloudid and bizcloudname.
		assertThrows(kd.bos.exception.KDBizException.class, () -> Host.open("bos_devp_cloudinfoedit", Map.of("cloudinfo", info)));
		info.put("cloudname", "{\"zh_CN\":\"财务云\"}");
		FormView view = Host.open("bos_devp_cloudinfoedit", Map.of("cloudinfo", info));
		Host.click(view, "btnok");
		Map<String, Object> back = (Map<String, Object>) view.returnData;
		assertEquals("c1", back.get("bizcloudid"));
		assertEquals("财务云", ((LocaleString) back.get("bizcloudname")).getLocaleValue());
	}

	@Test
	void addGroupNeedsAName() {
		FormView view = Host.open("bos_portal_addgroup");
		// A name of only spaces counts as empty: the dialog stays open and shows a tip.
		Host.setValue(view, "groupname", "  ");
		Host.click(view, "btnok");
		assertFalse(view.closed);
		assertTrue(Host.screen(view).contains("tip: "), Host.screen(view));
		Host.setValue(view, "groupname", "常用");
		Host.click(view, "btnok");
		assertTrue(view.closed);
		// The result carries the name and titlevisible as the string "false".
		assertEquals(Map.of("groupname", "常用", "titlevisible", "false"), view.returnData);
	}

	@Test
	void renameGroupPrefillsAndReturnsTheName() {
		// The current name is passed in and prefilled; OK returns the new name as a bare string.
		FormView view = Host.open("bos_portal_renamegroup", Map.of("groupname", "旧组"));
		assertEquals("旧组", view.getModel().getValue("groupname"));
		Host.setValue(view, "groupname", "新组");
		Host.click(view, "btnok");
		assertEquals("新组", view.returnData);
		// Cancel closes the dialog without setting returnData.
		FormView cancelled = Host.open("bos_portal_renamegroup", Map.of("groupname", "旧组"));
		Host.click(cancelled, "btncancel");
		assertTrue(cancelled.closed);
		assertNull(cancelled.returnData);
	}
}
