/*
 * Tests the home page of app gl as opened from the main console. setUp stores two forms of app a1,
 * the app itself with bos_portal_apphome as main form, six menus and a blacklist row, then logs in
 * Ann, opens the console as page root1 and opens the app through OpenPageUtils. The app view is
 * found under "gl" plus the console's page id, and the views it opens are keyed by menu id plus
 * that same page id. Tests click the navigation tree, the _submaintab_ bar and the feature panel,
 * then read the screen and the Store.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.sysint.cache.PortalAppFeaturesCache;

class BizAppHomeTest {
	private FormView main;
	private FormView app;
	/**
	 * Page id of the console, root1 here, which forms the keys of the app view and of every tab
	 * view it opens.
	 */
	private String pid;

	/** App gl: menus m1 (child m11), m2 (needs a grant Ann lacks), m3 (blacklisted), a chat menu (hidden while chat is off). */
	@BeforeEach
	void setUp() {
		Host.reset();
		OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", new OrmLocaleValue("Ann"));
		Store.put("bos_formmeta", "id", "f1", "number", "bos_portal_apphome", "bizappid", "a1");
		Store.put("bos_formmeta", "id", "f2", "number", "portal_demobill", "bizappid", "a1");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", "Ledger", "mainformid", "f1", "alluserapp", true);
		// Each row holds id, parent id, name and permission item, and an empty parent makes a top
		// menu; every menu opens f2, which is portal_demobill.
		String[][] menus = { { "m1", "", "Vouchers", "" }, { "m11", "m1", "Voucher list", "" }, { "m2", "", "Audit", "audit" },
				{ "m3", "", "Old reports", "" }, { "18XQT0JJ0JMG", "", "Chat", "" }, { "m41", "18XQT0JJ0JMG", "Chat groups", "" } };
		for (String[] m : menus) {
			Store.put("bos_devportal_appmenu", "id", m[0], "parentid", m[1], "bizappid", "a1", "name", m[2], "formid", "f2", "permission", m[3]);
		}
		Store.put("bos_product_blacklist", "bizapp", "gl", "menu", "m3");
		Host.login(1L);
		FormShowParameter p = new FormShowParameter();
		p.setFormId("pc_main_console");
		p.setPageId("root1");
		main = Host.open(p);
		pid = main.getPageId();
		// Null menu and null params open the app home alone, with no menu tab.
		OpenPageUtils.openApp("gl", null, null, main);
		app = Host.view("gl" + pid);
	}

	/**
	 * Builds a mutable map from alternating keys and values, so map("isMark", true, "menuId",
	 * "m1") gives {isMark=true, menuId=m1}; each key must be a String, and an odd count throws on
	 * the last key.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void theMenuTreeLeavesOutHiddenBlacklistedAndForbiddenMenusAndOpensMenus() {
		// Only m1 and its child m11 (indented under it) are left, while m2, m3 and both chat menus
		// are dropped.
		assertTrue(Host.screen(app).contains("nodes=[Vouchers (m1),   Voucher list (m11)]"), Host.screen(app));
		Host.treeMenuClick(app, "navigationbar", "m11");
		// Clicking m11 opens portal_demobill as a console tab keyed m11 plus pid, inside
		// bos_portal_apphome.
		assertTrue(Host.screen(main).contains("tab portal_demobill [m11" + pid + "] in bos_portal_apphome"), Host.screen(main));
		// m9 is not stored, so the menu lookup fails and a tip is shown.
		Host.treeMenuClick(app, "navigationbar", "m9");
		assertTrue(Host.screen(app).contains("tip: 查询菜单信息失败"));
		// opened by another page than the main page (a preview), the tree opens nothing
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_portal_apphome");
		p.setCustomParam("appid", "gl");
		// children.get(0) is the first view that setUp opened under the console, so this home is
		// not opened by the main page.
		main.children.get(0).showForm(p);
		FormView alone = Host.lastChild(main.children.get(0));
		Host.treeMenuClick(alone, "navigationbar", "m1");
		assertTrue(Host.screen(alone).contains("tip: 只可预览应用菜单信息"));
	}

	@Test
	void marksAndUnmarksFavouriteMenus() {
		Host.click(app, "_submaintab_", map("isMark", true, "menuId", "m1"));
		// A repeated mark of the same menu still leaves a single row.
		Host.click(app, "_submaintab_", map("isMark", true, "menuId", "m1"));
		assertEquals(1, Store.find("portal_usermarkedmenu").size());
		assertEquals("gl", Store.find("portal_usermarkedmenu").get(0).getString("bizapp"));
		assertTrue(Host.screen(app).contains("marked=[m1]") && Host.screen(app).contains("success: 收藏成功"), Host.screen(app));
		Host.click(app, "_submaintab_", map("isMark", false, "menuId", "m1"));
		assertTrue(Store.find("portal_usermarkedmenu").isEmpty());
		assertTrue(Host.screen(app).contains("marked=[]"));
		// A menu id ending in "#hpce" is refused with a tip.
		Host.click(app, "_submaintab_", map("isMark", true, "menuId", "h1#hpce"));
		assertTrue(Host.screen(app).contains("tip: 帮助中心菜单不允许设置为常用菜单。"));
	}

	@Test
	void theTabBarGivesHelpTeamWorkInsightAndSharesTheOpenBill() {
		// No bill is open yet, so share has nothing to act on and shows a tip.
		Host.click(app, "_submaintab_", map("controlKey", "clickShare"));
		assertTrue(Host.screen(app).contains("tip: 无效的单据"));
		Store.put("portal_demobill", "id", 77L, "billno", "B-7", "createtime", new Date(0));
		// Reopening the app with menu m1 and pkId 77 loads bill 77 in tab m1 plus pid, which the
		// next line selects so the tab bar works on that bill.
		OpenPageUtils.openApp("gl", "m1", map("pkId", 77L), main);
		Host.selectTab(app, "_submaintab_", "m1" + pid);
		// The keys run in this order, so the share dialog opened by clickShare is the app's last
		// child when it is read below.
		for (String key : new String[] { "pageHelp", "pageTeamWork", "pageInsight", "clickShare" }) {
			Host.click(app, "_submaintab_", map("controlKey", key));
		}
		String screen = Host.screen(app);
		assertTrue(screen.contains("action showHotQuestion"), screen);
		assertTrue(screen.contains("billLink=") && screen.contains("index.html?pkId=77&formId=portal_demobill"), screen);
		assertTrue(screen.contains("action showInsight: {formId=idi_float_layer") && screen.contains("entityNumber=portal_demobill"), screen);
		FormView share = Host.lastChild(app);
		assertEquals("bos_share_form", share.param.getFormId());
		String url = (String) share.model.getValue("url");
		assertTrue(url.contains("formId=portal_demobill&pkId=77"), url);
		Host.click(share, "btncancel");
		// Cancel on the share dialog sends a copyLocal action that carries the same URL.
		assertTrue(Host.screen(share).contains("action copyLocal: {data={content=" + url + "}"), Host.screen(share));
	}

	@Test
	void theNewFeaturePanelShowsAndClosesAndClosingTabsClosesTheirViews() {
		// A feature for gl with a current updateTime makes the panel show once the app opens with
		// menu m1 and the client callbacks run.
		PortalAppFeaturesCache features = new PortalAppFeaturesCache();
		Map<String, String> feature = new HashMap<>();
		feature.put("id", "nf1");
		feature.put("url", "https://help.example/nf1");
		feature.put("title", "Faster vouchers");
		feature.put("updateTime", String.valueOf(System.currentTimeMillis()));
		features.updateAppFeature("gl", feature);
		OpenPageUtils.openApp("gl", "m1", null, main);
		Host.clientCallBacks(app);
		assertTrue(Host.screen(app).contains("shown: appfeatureflexpanel") && Host.screen(app).contains("Faster vouchers"), Host.screen(app));
		Host.click(app, "viewfeature");
		assertTrue(Host.screen(app).contains("hidden: appfeatureflexpanel") && Host.screen(app).contains("openUrl: https://help.example/nf1"));
		// Viewing the feature clears user 1's feature flag for gl.
		assertFalse(features.getUserAppFeatureFlag(1L, "gl"));

		// Closing tab m1 plus pid closes that bill view and sends a closeWindow action for the
		// same page id.
		Host.closeTabs(app, "_submaintab_", "m1" + pid);
		assertTrue(Host.view("m1" + pid).closed);
		assertTrue(Host.screen(app).contains("action closeWindow: [{pageId=m1" + pid + "}]"), Host.screen(app));
	}
}
