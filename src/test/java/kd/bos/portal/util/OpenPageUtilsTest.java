/*
 * Tests OpenPageUtils and the PortalService openAppHome call against the cloud seeded by apps().
 * An app opens its home form as a tab of pc_main_console, and a menu opens inside that app home.
 * Tab page ids are the app number or menu id followed by the main page id. Access follows role
 * grants in perm_roleperm or a perm_admin row. No more than ten app tabs open, and filter scheme
 * access is allowed when the scheme is fixed, owned or shared with the user.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mvc.form.FormView;

class OpenPageUtilsTest {
	/**
	 * A fresh main console for each test; pid, its page id, ends every tab id checked.
	 */
	private FormView main;
	private String pid;

	/** A cloud with apps gl (home form app_homepage, menu m1 opening portal_demobill) and ap; Ann may use gl only. */
	static void apps() {
		Store.put("bos_user", "id", 1L, "name", "Ann", "usertype", "1");
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", "Finance", "seq", 1);
		Store.put("bos_formmeta", "id", "f1", "number", "app_homepage", "name", "App home", "bizappid", "a1");
		Store.put("bos_formmeta", "id", "f2", "number", "portal_demobill", "name", "Demo bill", "bizappid", "a1");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", "Ledger", "bizcloud", "c1", "mainformid", "f1", "usertype", "1", "seq", 1);
		Store.put("bos_devportal_bizapp", "id", "a2", "number", "ap", "name", "Payables", "bizcloud", "c1", "mainformid", "f1", "usertype", "1", "seq", 2);
		Store.put("bos_devportal_appmenu", "id", "m1", "bizappid", "a1", "name", "Demo bills", "formid", "f2", "seq", 1);
		DynamicObject role = Store.put("perm_role", "id", 7L, "name", "clerk");
		Store.put("perm_userrole", "user", 1L, "role", role);
		Store.put("perm_roleperm", "role", role, "bizapp", "a1");
	}

	@BeforeEach
	void setUp() {
		Host.reset();
		apps();
		Host.login(1L);
		main = Host.open("pc_main_console");
		pid = main.getPageId();
	}

	@Test
	void opensAnAppAndItsMenuInTheMainViewAndClosesTheMenu() {
		// The menu is opened before its app, and both still end up as tabs, with the menu page
		// inside app_homepage.
		OpenPageUtils.openMenu(main, "m1", "a1");
		OpenPageUtils.openApp("gl", "m1", null, main);
		String screen = Host.screen(main);
		assertTrue(screen.contains("tab app_homepage [gl" + pid + "] in pc_main_console\n"), screen);
		assertTrue(screen.contains("tab portal_demobill [m1" + pid + "] in app_homepage\n"), screen);
		assertEquals(2, main.tabs.size());
		// The menu page is the one activated.
		assertTrue(screen.contains("action activate: m1" + pid), screen);

		OpenPageUtils.closeMenu(main, "m1", "a1");
		assertTrue(Host.screen(main).contains("[m1" + pid + "] in app_homepage closed"));
	}

	@Test
	void refusesAnAppWithoutPermissionAndUnknownApps() {
		// ap (a2) has no role grant, so a message is shown and no tab opens.
		OpenPageUtils.openApp("ap", null, null, main);
		assertTrue(Host.screen(main).contains("message: 无Payables的应用权限"));
		assertTrue(main.tabs.isEmpty());
		// An unknown app number throws KDException instead of showing a message.
		assertThrows(KDException.class, () -> OpenPageUtils.openApp("nope", null, null, main));
	}

	@Test
	void opensAtMostTenAppTabs() {
		// The perm_admin row lets user 1 open apps without role grants, and the loop creates and
		// opens 11 apps, x0 to x10.
		Store.put("perm_admin", "user", 1L);
		for (int i = 0; i < 11; i++) {
			Store.put("bos_devportal_bizapp", "id", "x" + i, "number", "x" + i, "name", "X" + i, "bizcloud", "c1", "mainformid", "f1");
			OpenPageUtils.openApp("x" + i, null, null, main);
		}
		// The eleventh open is refused with a message, leaving ten tabs.
		assertEquals(10, main.tabs.size());
		assertTrue(Host.screen(main).contains("message: 最多只能同时打开10个页签"));
		// Reopening x3, already among the ten, still leaves ten tabs.
		OpenPageUtils.openApp("x3", null, null, main);
		assertEquals(10, main.tabs.size());
	}

	@Test
	void filterSchemeAuthorityIsFixedOwnOrShared() {
		// s1 is fixed but owned by user 9 and is allowed. s2 is owned by user 1 and is allowed. s3
		// is user 9's but shared and is allowed. s4 is user 9's and unshared, so it is refused.
		DB.execute(DBRoute.basedata, "insert into T_BAS_FILTERSCHEME (FSCHEMEID, FISFIXED, FUSERID) values (?,?,?)", new Object[] { "s1", "1", 9L });
		DB.execute(DBRoute.basedata, "insert into T_BAS_FILTERSCHEME (FSCHEMEID, FISFIXED, FUSERID) values (?,?,?)", new Object[] { "s2", "0", 1L });
		DB.execute(DBRoute.basedata, "insert into T_BAS_FILTERSCHEME (FSCHEMEID, FISFIXED, FUSERID) values (?,?,?)", new Object[] { "s3", "0", 9L });
		DB.execute(DBRoute.basedata, "insert into T_BAS_FILTERSCHEME (FSCHEMEID, FISFIXED, FUSERID) values (?,?,?)", new Object[] { "s4", "0", 9L });
		// Share row sh points at s3, and the share-user row ties sh to user 1, linking s3 to Ann.
		DB.execute(DBRoute.basedata, "insert into T_BAS_SHAREFILTERSCHEME (FID, FSCHEMEID) values (?,?)", new Object[] { "sh", "s3" });
		DB.execute(DBRoute.basedata, "insert into T_BAS_SCHEMESHAREUSERS (FPKID, FID, FBASEDATAID) values (?,?,?)", new Object[] { "u", "sh", 1L });
		assertTrue(OpenPageUtils.isHaveSchemeAuth("s1", 1L));
		assertTrue(OpenPageUtils.isHaveSchemeAuth("s2", 1L));
		assertTrue(OpenPageUtils.isHaveSchemeAuth("s3", 1L));
		assertFalse(OpenPageUtils.isHaveSchemeAuth("s4", 1L));
	}

	@Test
	void portalServiceOpensAnAppHomeByName() {
		Map<String, Object> params = new HashMap<>();
		params.put("appid", "gl");
		// appname differs from the stored name Ledger, while the tab is still found by the app
		// number gl.
		params.put("appname", "General ledger");
		// Success returns an empty string, and an unknown appid throws.
		assertEquals("", Host.invokeService("PortalService", "openAppHome", pid, params));
		assertTrue(Host.screen(main).contains("tab app_homepage [gl" + pid + "]"));
		params.put("appid", "nope");
		assertThrows(KDException.class, () -> Host.invokeService("PortalService", "openAppHome", pid, params));
	}
}
