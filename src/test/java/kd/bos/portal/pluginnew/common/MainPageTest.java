/*
 * Drives the console main page pc_main_console through Host, and in the last test the newer
 * home_page. Every check searches the text Host.screen renders for a view and passes that text as
 * the failure message. setUp resets Host and Store, seeds Ann's data and logs her in before each
 * test. open() gives each main page opened in a test a fresh root page id. Child tab ids are an
 * app or menu key followed by that id, so assertions append pid, as in gl plus root1.
 */
package kd.bos.portal.pluginnew.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class MainPageTest {
	private FormView main;
	/**
	 * Page id of main, appended to app or menu keys to name its tabs.
	 */
	private String pid;
	/**
	 * Pre-incremented by open(), so the first call uses root1 and a second call in the same test
	 * uses root2.
	 */
	private int roots;

	/** Ann (a clerk) may use the apps gl and ap, not hr; she pinned gl and hr. gl has menus m1 and m2 (m2 needs a grant she lacks). */
	static void data() {
		Store.put("bos_user", "id", 1L, "name", "Ann", "usertype", "1", "firstlogin", true);
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", "Finance", "seq", 1);
		Store.put("bos_formmeta", "id", "f1", "number", "bos_portal_apphome", "name", "App home", "bizappid", "a1");
		Store.put("bos_formmeta", "id", "f2", "number", "portal_demobill", "name", "Demo bill", "bizappid", "a1");
		// All three apps sit in cloud c1 with home form f1. The role grants only a1 and a2, so the
		// pinned hr must not become a tab.
		for (String[] a : new String[][] { { "a1", "gl", "Ledger" }, { "a2", "ap", "Payables" }, { "a3", "hr", "People" } }) {
			Store.put("bos_devportal_bizapp", "id", a[0], "number", a[1], "name", a[2], "bizcloud", "c1", "mainformid", "f1", "usertype", "1");
		}
		Store.put("bos_devportal_appmenu", "id", "m1", "bizappid", "a1", "name", "Vouchers", "formid", "f2", "seq", 1);
		Store.put("bos_devportal_appmenu", "id", "m2", "bizappid", "a1", "name", "Voucher audit", "formid", "portal_demobill", "permission", "audit", "seq", 2);
		DynamicObject role = Store.put("perm_role", "id", 7L, "name", "clerk");
		Store.put("perm_userrole", "user", 1L, "role", role);
		Store.put("perm_roleperm", "role", role, "bizapp", "a1");
		Store.put("perm_roleperm", "role", role, "bizapp", "a2");
		// Sort codes 0 and 1 set the pinned order, and a new pin is expected to take code 2.
		Store.put("bos_portal_userfixedapp", "user", 1L, "bizapp", "gl", "sortcode", 0);
		Store.put("bos_portal_userfixedapp", "user", 1L, "bizapp", "hr", "sortcode", 1);
	}

	@BeforeEach
	void setUp() {
		Host.reset();
		data();
		Host.login(1L);
	}

	private void open() {
		// the web client opens the main page as a root page
		kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
		p.setFormId("pc_main_console");
		p.setPageId("root" + (++roots));
		main = Host.open(p);
		pid = main.getPageId();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Lists Ann's pins ordered by sortcode, each as app number plus code such as gl0, so one list
	 * comparison checks both membership and order.
	 */
	private static List<String> pinned() {
		return Store.find("bos_portal_userfixedapp", new QFilter[] { new QFilter("user", "=", 1L) }, "sortcode").stream()
				.map(r -> r.getString("bizapp") + r.getInt("sortcode")).collect(java.util.stream.Collectors.toList());
	}

	@Test
	void opensWithThePinnedAppsTheUserMayUse() {
		open();
		String screen = Host.screen(main);
		// Only gl is reported fixed and opened, because hr is pinned but not granted.
		assertTrue(screen.contains("control homepagetabap: {fixed={gl" + pid + "=true}}"), screen);
		assertTrue(screen.contains("tab bos_portal_apphome [gl" + pid + "] in pc_main_console"), screen);
		assertFalse(screen.contains("[hr" + pid + "]"));
		// The main page also embeds tenant_myapp in a container and flags the tab control as
		// pinnable.
		assertTrue(screen.contains("opened tenant_myapp (InContainer)") && screen.contains("action updateControlMetadata homepagetabap: {tabCanFixed=true}"));
		FormView myApps = main.children.stream().filter(c -> c.param.getFormId().equals("tenant_myapp")).findFirst().get();
		Host.customListClick(myApps, "bizcustomlistap", "app_store_list", null);
		assertTrue(Host.screen(myApps).contains("action APPSTORELIST"), Host.screen(myApps));
	}

	@Test
	void iconsOpenTheirSlideAndModalForms() {
		open();
		// The five icons are expected to give four slide bills and one modal form.
		for (String icon : new String[] { "usericon", "taskandmsg", "menulisticon", "mymarksapp", "usericonbrandup" }) {
			Host.click(main, icon);
		}
		String screen = Host.screen(main);
		for (String form : new String[] { "bos_portal_personalinfo", "bos_portal_taskandmsg", "portal_usermarkedmenulist", "bos_portal_myapp_new" }) {
			assertTrue(screen.contains("action showSlideBill: {formId=" + form + "}"), form + "\n" + screen);
		}
		assertTrue(screen.contains("control menulisticon: {fontclass=kdfont kdfont-shangla}"));
		assertTrue(screen.contains("opened bos_personalsettings (Modal)"), screen);
	}

	@Test
	void pinsAndUnpinsAppTabs() {
		open();
		// Pinning ap appends it with code 2. Unpinning gl deletes its row without renumbering the
		// rest, which leaves hr1 and ap2.
		Host.click(main, "homepagetabap", map("fixed", true, "pageId", "ap" + pid));
		assertEquals(List.of("gl0", "hr1", "ap2"), pinned());
		Host.click(main, "homepagetabap", map("fixed", false, "pageId", "gl" + pid));
		assertEquals(List.of("hr1", "ap2"), pinned());
		assertTrue(Host.screen(main).contains("fixed={gl" + pid + "=false, ap" + pid + "=true}"), Host.screen(main));
	}

	@Test
	void theFloatMenuSwitchesTeamAndOrgAndLogsOut() {
		open();
		// Team switch opens a modal, org switch opens pc_main_switchorg as a child, and exit
		// navigates to the logout URL.
		Host.itemClick(main, "floatmenu", "mbChangeTeam");
		Host.itemClick(main, "floatmenu", "mbChangeOrg");
		Host.itemClick(main, "floatmenu", "mbexit");
		String screen = Host.screen(main);
		assertTrue(screen.contains("opened pc_main_switchtenant (Modal)"), screen);
		assertTrue(main.children.stream().anyMatch(c -> c.def.formId.equals("pc_main_switchorg")), screen);
		assertTrue(screen.contains("action openUrl: {openStyle=0, url=auth/logout.do}"), screen);
	}

	@Test
	void noticesShowWhenTheirDataSaysSo() {
		// The statement is tied to pc_main_console in language zh_CN and is expected to open the
		// sign page showing its content.
		Store.put("bos_language", "id", 9L, "number", "zh_CN");
		Store.put("bos_formmeta", "id", "pc_main_console", "number", "pc_main_console");
		Store.put("privacystatement", "id", 5L, "number", "ps1", "locale", 9L, "form", "pc_main_console", "content_tag", "We keep your data");
		// With this cached flag the login notice is created, and its detail button is expected to
		// open the menu and form seeded next.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_DATA").put("login_ip_tip-1001", "1");
		Store.put("bos_devportal_bizapp", "id", "18XSXYEL8//U", "number", "bos_sys", "name", "System", "alluserapp", true, "mainformid", "f1");
		Store.put("bos_formmeta", "id", "f3", "number", "bos_smc_onlinesession_his", "name", "Login log");
		Store.put("bos_devportal_appmenu", "id", "1370987127881348096", "bizappid", "18XSXYEL8//U", "name", "Login log", "formid", "f3", "paramtype", "ListShowParameter");
		open();
		// Notices, the guide and the firstlogin change are checked only after the client callbacks
		// have run.
		Host.clientCallBacks(main);
		String screen = Host.screen(main);
		assertTrue(screen.contains("opened privacystmtsignpage (Modal)"), screen);
		assertTrue(Host.screen(Host.view(main.children.stream().filter(c -> c.param.getFormId().equals("privacystmtsignpage")).findFirst().get().getPageId()))
				.contains("We keep your data"));
		assertTrue(screen.contains("action showGuide: {guideItems=[{offset={top=-15, left=-324}"), screen);
		assertFalse(Store.get("bos_user", 1L).getBoolean("firstlogin"));
		DynamicObject notice = Store.find("bos_notification").get(0);
		assertEquals("登录提示", notice.getString("title"));
		assertEquals("detail:查询我的登录历史", notice.getString("buttons"));

		// The detail button opens the login-history list as a bos_list tab in the app home page,
		// keyed by menu id plus pid. It passes userId 1 and marks the notice ignored.
		Host.notificationClick(main, "1", "detail");
		assertTrue(Host.screen(main).contains("tab bos_list [1370987127881348096" + pid + "] in bos_portal_apphome"), Host.screen(main));
		assertEquals("bos_smc_onlinesession_his", ((ListShowParameter) Host.view("1370987127881348096" + pid).param).getBillFormId());
		assertEquals("1", Host.view("1370987127881348096" + pid).param.getCustomParam("userId"));
		assertTrue(Store.find("bos_notification").get(0).getBoolean("ignored"));
		// the notice is sent once per flag, and a signed statement is not asked again
		Store.put("userprivacystmt", "user", 1L, "privacystmt", 5L, "isagree", "1");
		open();
		Host.clientCallBacks(main);
		assertEquals(1, Store.find("bos_notification").size());
		screen = Host.screen(main);
		assertFalse(screen.contains("privacystmtsignpage") || screen.contains("showGuide"), screen);
	}

	@Test
	void complexSearchListsPermittedMenusAndOpensThem() {
		host.OutsideServer.start();
		open();
		// A type 1 search returns maps with the menu id, the app number as subId, and the name. m2
		// is left out because Ann lacks its permission.
		List<Object> found = Host.complexSearch(main, "searchap", "{\"content\":\"Voucher\",\"type\":\"1\",\"time\":1700000000000}");
		String text = found.toString();
		assertTrue(text.contains("id=m1") && text.contains("subId=gl") && text.contains("name=Vouchers"), text);
		assertFalse(text.contains("m2"), text);
		// a help search returns the last entrance result with the help block
		assertEquals(2, Host.complexSearch(main, "searchap", "{\"content\":\"Voucher\",\"type\":\"2\",\"time\":1700000000001}").size());
		// Opening m1 from a result adds its form as a tab of the app home page. m9 has no menu
		// row, so only a tip appears.
		Host.searchItemClick(main, "searchap", map("type", "form", "id", "m1", "subId", "gl"));
		assertTrue(Host.screen(main).contains("tab portal_demobill [m1" + pid + "] in bos_portal_apphome"), Host.screen(main));
		Host.searchItemClick(main, "searchap", map("type", "form", "id", "m9", "subId", "gl"));
		assertTrue(Host.screen(main).contains("tip: 没有对应的菜单"));
	}

	@Test
	void themeEventsReadAndSetTheUsersTheme() {
		Store.put("bas_uitheme", "number", "blue", "name", "Blue", "content", ".a{color:blue}", "version", "2", "enable", "1");
		open();
		// setUserTheme writes blue to Ann's user row and caches it as JSON under the key theme1.
		Host.customEvent(main, "setUserTheme", "setUserTheme", "blue");
		assertEquals("blue", Store.get("bos_user", 1L).getString("theme"));
		assertEquals("{\"themeNum\":\"blue\"}", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("appcache/bos").get("theme1"));
		Host.customEvent(main, "getUserTheme", "getUserTheme", null);
		Host.customEvent(main, "getThemeCSS", "getThemeCSS", "blue");
		// An empty theme number is expected to give the parameter-parse error asserted below
		// instead of CSS.
		Host.customEvent(main, "getThemeCSS", "getThemeCSS", "");
		String screen = Host.screen(main);
		assertTrue(screen.contains("themeNum=blue"), screen);
		assertTrue(screen.contains("getThemeCSS: [.a{color:blue}]") || screen.contains(".a{color:blue}"), screen);
		assertTrue(screen.contains("参数解析异常： 不存在参数 themeNum"), screen);
	}

	@Test
	void closingTheGuideShowsTheFollowUpGuideOnce() {
		open();
		// Two closeGuide events must yield exactly one showGuide action, the follow-up one that
		// points at appbeta_homepagetab.
		Host.customEvent(main, "closeGuide", "closeGuide", null);
		Host.customEvent(main, "closeGuide", "closeGuide", null);
		String screen = Host.screen(main);
		// One match splits the text into two pieces, so the length minus one counts the matches.
		assertEquals(1, screen.split("action showGuide").length - 1, screen);
		assertTrue(screen.contains("appbeta_homepagetab"), screen);
	}

	@Test
	void virtualTabsOpenSelectAndClose() {
		open();
		// Opening gl at menu m1 gives the app page gl plus pid and a menu tab m1 plus pid.
		kd.bos.portal.util.OpenPageUtils.openApp("gl", "m1", null, main);
		FormView app = Host.view("gl" + pid);
		String page = "{\"pageId\":\"m1" + pid + "\"}";
		// Reopening the same page in a system tab adds a second portal_demobill child.
		Host.customEvent(main, "openInSystemTab", "openInSystemTab", page);
		assertEquals(2, app.children.stream().filter(c -> c.param.getFormId().equals("portal_demobill")).count());
		// The newest child is activated both as a virtual tab on main and as a tab inside the app.
		Host.customEvent(main, "selectVirtualTab", "selectVirtualTab", "{\"pageId\":\"" + Host.lastChild(app).getPageId() + "\"}");
		assertTrue(Host.screen(main).contains("methodname=activeVirtualTab"), Host.screen(main));
		assertTrue(Host.screen(app).contains("methodname=activeTab"), Host.screen(app));
		// Closing m1 with an empty nextFocusTab closes its view and returns the app to its
		// appmiantab tab.
		Host.customEvent(main, "closeVirtualTab", "closeVirtualTab", "{\"delTabs\":[" + page + "],\"nextFocusTab\":\"\"}");
		assertTrue(Host.view("m1" + pid).closed);
		assertTrue(Host.screen(main).contains("methodname=delVirtualTab"));
		assertTrue(Host.screen(app).contains("currenttab=appmiantab"), Host.screen(app));
	}

	@Test
	void theNewMainPageRegistersItsSlideFormsAndItsLogoGoesHome() {
		// home_page is opened directly with page id root9, so the gl app page is glroot9.
		kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
		p.setFormId("home_page");
		p.setPageId("root9");
		FormView home = Host.open(p);
		kd.bos.portal.util.OpenPageUtils.openApp("gl", null, null, home);
		Host.selectTab(home, "tabap", "glroot9");
		assertTrue(Host.screen(home).contains("hidden: floatmenu"));
		Host.click(home, "newusericon");
		Host.click(home, "logo");
		String screen = Host.screen(home);
		// Each listed form is registered as a slide bill. newusericon shows the personal centre
		// and the logo selects tabpageap.
		for (String form : new String[] { "bos_portal_personalcenter", "bos_portal_taskandmsg", "portal_usermarkedmenulist", "bos_portal_myapp_new" }) {
			assertTrue(screen.contains("action setSlideBillFormId: {formId=" + form), form + "\n" + screen);
		}
		assertTrue(screen.contains("action showSlideBill: {formId=bos_portal_personalcenter}") && screen.contains("currenttab=tabpageap"), screen);
	}
}
