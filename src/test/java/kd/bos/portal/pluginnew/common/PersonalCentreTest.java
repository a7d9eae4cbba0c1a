/*
 * Exercises the personal centre pages bos_portal_personalinfo and bos_portal_personalcenter. It
 * checks the values they show, their switches for theme, org, business partner, business role,
 * tenant and language, and their logout and portal links. setUp seeds three orgs, user Ann with a
 * post in org 101 and role orgs 100 and 101, an account, two themes and two business partners,
 * then logs in with org 100. Each switch opens a list or dialog as the centre's last child. Tests
 * select rows and press a button, then check the centre's model, RequestContext and Store.
 */
package kd.bos.portal.pluginnew.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.McDatabase;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.MessageBoxResult;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class PersonalCentreTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		// Each org gets its own structure in view 15, and only orgs 100 and 101 appear in Ann's
		// roles.
		DynamicObject view15 = Store.put("bos_org_view", "id", 15L, "number", "15");
		for (long id = 100; id <= 102; id++) {
			DynamicObject structure = Store.create("bos_org_structure");
			structure.set("view", view15);
			Store.put("bos_org", "id", id, "number", "org" + id, "name", "Org " + id, "structure", structure);
		}
		// The single non-part-time post in org 101 is expected to show as mainorg, while the login
		// org 100 shows as org.
		DynamicObjectCollection posts = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
		DynamicObject post = posts.addNew();
		post.set("ispartjob", false);
		post.set("dpt", Store.get("bos_org", 101L));
		Store.put("bos_user", "id", 1L, "name", "Ann", "enable", true, "usertype", "1", "entryentity", posts);
		Store.put("perm_userrole", "user", 1L, "org", 100L);
		Store.put("perm_userrole", "user", 1L, "org", 101L);
		Store.put("dc_account", "accountid", "100", "tenantid", "tenant", "accountname", "Main account");
		// Both themes are enabled and blue is the default.
		Store.put("bas_uitheme", "number", "blue", "name", "Blue", "color", "#5683F4", "enable", "1", "isdefault", true);
		Store.put("bas_uitheme", "number", "green", "name", "Green", "color", "#2AC493", "enable", "1", "isdefault", false);
		Store.put("bd_bizpartner", "id", 500L, "number", "bp1", "name", "Partner One");
		Store.put("bd_bizpartner", "id", 501L, "number", "bp2", "name", "Partner Two");
		// Ann belongs to both partners, and the switch list is expected to offer them.
		Store.put("bos_bizpartneruser", "user", 1L, "bizpartner", 500L);
		Store.put("bos_bizpartneruser", "user", 1L, "bizpartner", 501L);
		Host.login(1L).setOrgId(100L);
	}

	/**
	 * Maps the current hour to the proverb group the centre should pick: 6 to 11 gives moring, 12
	 * gives noon, 13 to 17 gives afternoon, and any other hour gives night. For example, hour 14
	 * gives afternoon.
	 */
	private static String hourGroup() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= 6 && hour < 12 ? "moring" : hour == 12 ? "noon" : hour >= 13 && hour < 18 ? "afternoon" : "night";
	}

	/**
	 * Reads a model value as its display text, so tests compare names rather than objects.
	 */
	private static Object value(FormView view, String key) {
		return Host.text(view.getModel().getValue(key));
	}

	@Test
	void oldCentreShowsUserOrgsProverbThemesTasksAndMessages() {
		// One enabled proverb per group lets the asserted text show which group was chosen.
		for (String group : new String[] { "moring", "noon", "afternoon", "night" }) {
			DynamicObject g = Store.put("bos_proverbs_group", "number", group);
			Store.put("bos_proverbs", "description", "say " + group, "enable", "1", "group", g);
		}
		// Only the first task is Ann's. Its content is cut at the markup and ends with an
		// ellipsis, giving Expense 12...
		Store.put("wf_task", "user", 1L, "title", "Approve", "content", "Expense 12<br/>by Bob", "time", new Date());
		Store.put("wf_task", "user", 2L, "title", "Other's", "content", "x", "time", new Date());
		FormView view = Host.open("bos_portal_personalinfo");
		assertEquals("Ann", value(view, "user"));
		assertEquals("Org 101", value(view, "mainorg"));
		assertEquals("Main account", value(view, "account"));
		assertEquals("Org 100", value(view, "org"));
		assertEquals("say " + hourGroup(), value(view, "proverbs"));
		String screen = Host.screen(view);
		// Ann has no theme of her own, and the default, blue, is shown selected.
		assertTrue(screen.contains("id=blue") && screen.contains("isSelected=true"), screen);
		assertTrue(screen.contains("hidden: servicepanel"), screen);
		assertTrue(screen.contains("hidden: flexpanelbuspartner"), screen);
		// The notification entry is checked only after the client callbacks run, and its row links
		// to the message centre.
		Host.clientCallBacks(view);
		assertEquals(1, view.getModel().getEntryRowCount("notifyentity"));
		assertEquals("Expense 12...", view.getModel().getValue("notification", 0));
		assertTrue(Host.screen(view).contains("shown: nomsgpanel"), Host.screen(view));
		Host.rowClick(view, "notifyentity", 0);
		assertTrue(Host.screen(view).contains("openUrl: #/dform?formId=wf_msg_center"), Host.screen(view));
	}

	@Test
	void switchingThemeSavesTheUsersChoice() {
		FormView view = Host.open("bos_portal_personalinfo");
		Host.customEvent(view, "themecustomcontrol", "themecustomcontrol", "{\"key\":\"green\"}");
		assertEquals("green", Store.get("bos_user", 1L).getString("theme"));
		String screen = Host.screen(view);
		assertTrue(screen.contains("modifyTheme: {") && screen.contains("number=green"), screen);
		assertTrue(screen.contains("bc=#2AC493"), screen);
	}

	@Test
	void logoutAndPortalSwitch() {
		FormView view = Host.open("bos_portal_personalinfo");
		Host.click(view, "btn_loginout");
		assertTrue(Host.screen(view).contains("openUrl: {openStyle=0, url=auth/logout.do}"), Host.screen(view));
		// The new-portal button is hidden and only gives a message until the public parameter
		// newportal is true; after that it links to home_page.
		assertTrue(Host.screen(view).contains("hidden: btn_newportal"));
		Host.click(view, "btn_newportal");
		assertTrue(Host.screen(view).contains("message: "), Host.screen(view));
		Store.put("bos_publicparam", "key", "newportal", "value", "true");
		Host.click(view, "btn_newportal");
		assertTrue(Host.screen(view).contains("?formId=home_page"), Host.screen(view));
	}

	@Test
	void switchOrgAndSetDefaultThroughTheList() {
		FormView view = Host.open("bos_portal_personalinfo");
		Host.click(view, "svg_switchorg");
		FormView list = Host.lastChild(view);
		assertEquals("pc_main_switchorg", list.param.getFormId());
		String rows = Host.screen(list);
		// Both role orgs are listed, with the current org 100 selected.
		assertTrue(rows.contains("list bos_org (2 rows)") && rows.contains("org100") && rows.contains("[selected]"), rows);
		Host.selectRows(list, 101L);
		// Setting 101 as default closes the list and updates the centre, the request org and the
		// stored default org. It also writes one log row for pc_main_switchorg.
		Host.click(list, "btnsetdefault");
		assertTrue(list.closed);
		assertEquals("Org 101", value(view, "org"));
		assertEquals(101L, RequestContext.get().getOrgId());
		assertEquals(101L, kd.bos.servicehelper.user.UserServiceHelper.getUserDefaultOrgID(1L));
		assertEquals(1, Store.find("bos_applog", new QFilter("bizobj", "=", "pc_main_switchorg")).size());
	}

	@Test
	void switchOrgClosedWithoutChoosingChangesNothing() {
		FormView view = Host.open("bos_portal_personalinfo");
		Host.click(view, "svg_switchorg");
		FormView list = Host.lastChild(view);
		Host.selectRows(list, 101L);
		// Closing without a button leaves both the shown org and the request org at 100, even with
		// 101 selected.
		Host.close(list);
		assertEquals("Org 100", value(view, "org"));
		assertEquals(100L, RequestContext.get().getOrgId());
	}

	@Test
	void switchBusinessPartnerAfterConfirming() {
		// The partner panel is shown only when enable_switch_bizpartner is true.
		Store.put("bos_publicparam", "key", "enable_switch_bizpartner", "value", "true");
		FormView view = Host.open("bos_portal_personalinfo");
		assertFalse(Host.screen(view).contains("hidden: flexpanelbuspartner"));
		Host.click(view, "svg_switchbuspartner");
		FormView list = Host.lastChild(view);
		assertEquals("pc_main_switchpartner", list.param.getFormId());
		// OK with nothing selected gives a tip.
		Host.click(list, "btnok");
		assertTrue(Host.screen(list).contains("tip: "), Host.screen(list));
		Host.selectRows(list, 501L);
		Host.click(list, "btnsetdefault");
		// Setting a default partner asks for confirmation. Yes stores 501 in bas_userdefaultorg,
		// switches the request partner and refreshes the page.
		Host.confirm(list, MessageBoxResult.Yes);
		assertTrue(list.closed);
		assertEquals("Partner Two", value(view, "buspartner"));
		assertEquals(501L, RequestContext.get().getBizPartnerId());
		assertEquals(501L, Store.find("bas_userdefaultorg", new QFilter("user", "=", 1L)).get(0).get("bizpartner"));
		assertTrue(Host.screen(view).contains("action f5Refresh"), Host.screen(view));
	}

	@Test
	void switchBusinessRole() {
		// isenablesinglebizrole turns on the role panel, and the selected row, Buyer, is shown.
		Store.put("bas_baseparameter", "key", "isenablesinglebizrole", "value", "true");
		Store.put("perm_busirole", "id", 31L, "name", "Buyer");
		Store.put("perm_busirole", "id", 32L, "name", "Seller");
		Store.put("perm_userbizrole", "user", 1L, "bizrole", 31L, "selected", true);
		Store.put("perm_userbizrole", "user", 1L, "bizrole", 32L, "selected", false);
		FormView view = Host.open("bos_portal_personalinfo");
		assertEquals("Buyer", value(view, "bizrole"));
		assertFalse(Host.screen(view).contains("hidden: flexpanelap113"));
		Host.click(view, "svg_switchbizrole");
		FormView list = Host.lastChild(view);
		assertTrue(Host.screen(list).contains("name=Buyer [selected]"), Host.screen(list));
		Host.selectRows(list, 32L);
		// OK with Seller updates the centre and the cached selected role, which is held as the
		// text 32.
		Host.click(list, "btnok");
		assertEquals("Seller", value(view, "bizrole"));
		assertEquals("32", kd.bos.permission.cache.UserBizRoleCache.getSelBizRole(1L));
	}

	@Test
	void switchTenantListsTheUsersTenantsAndRedirectsToTheChosenOne() {
		// Ann gets uid u-77. t1 and t2 list that uid and t3 does not, so only two tenants are
		// offered.
		Store.put("bos_user", "id", 1L, "name", "Ann", "enable", true, "uid", "u-77");
		McDatabase.start();
		McDatabase.putTenant("t1", "Main tenant", "u-77");
		McDatabase.putTenant("t2", "Second tenant", "u-88", "u-77");
		McDatabase.putTenant("t3", "Other tenant", "u-88");
		FormView view = Host.open("bos_portal_personalinfo");
		Host.click(view, "svg_switchtenant");
		FormView tenants = Host.lastChild(view);
		String screen = Host.screen(tenants);
		assertTrue(screen.contains("Main tenant") && screen.contains("Second tenant") && !screen.contains("Other tenant"), screen);
		// Row 1 is Second tenant. OK redirects with tenant t2 and Ann's uid, shows the tenant's
		// name as account and closes the list.
		Host.rowClick(tenants, "entryentity", 1);
		Host.click(tenants, "btnok");
		assertTrue(Host.screen(tenants).contains("url=auth/yzjSwitchTenant.do?tenantId=t2&userid=u-77"), Host.screen(tenants));
		assertEquals("Second tenant", value(view, "account"));
		assertTrue(tenants.closed);
	}

	@Test
	void newCentreListsLanguagesAndSwitchesLanguageAfterConfirming() {
		Store.put("inte_language", "number", "zh_CN", "name", "中文", "enable", true);
		Store.put("inte_language", "number", "en_US", "name", "English", "enable", true);
		FormView view = Host.open("bos_portal_personalcenter");
		String screen = Host.screen(view);
		// Enabled languages become items of langcustomcontrol, and the user-centre button is
		// hidden by default.
		assertTrue(screen.contains("control langcustomcontrol") && screen.contains("id=en_US"), screen);
		assertTrue(screen.contains("hidden: btn_usercenter"), screen);
		// Picking zh_CN leaves no confirmation pending, while en_US asks first and Yes switches
		// the request language.
		Host.customEvent(view, "langcustomcontrol", "langcustomcontrol", "{\"key\":\"zh_CN\"}");
		assertNull(view.pendingConfirm);
		Host.customEvent(view, "langcustomcontrol", "langcustomcontrol", "{\"key\":\"en_US\"}");
		Host.confirm(view, MessageBoxResult.Yes);
		assertEquals(Lang.en_US, RequestContext.get().getLang());
		// The old-portal button links back to pc_main_console.
		Host.click(view, "btn_oldportal");
		assertTrue(Host.screen(view).contains("?formId=pc_main_console"), Host.screen(view));
	}

	@Test
	void userCentreEntryShownWhenEnabledAndRefusedWithoutLicence() {
		// With isenableusercenter true the button shows, yet clicking it only brings an OK
		// confirmation.
		Store.put("bas_baseparameter", "key", "isenableusercenter", "value", "true");
		FormView view = Host.open("bos_portal_personalcenter");
		assertFalse(Host.screen(view).contains("hidden: btn_usercenter"));
		Host.click(view, "btn_usercenter");
		assertTrue(Host.screen(view).contains("confirm(OK): "), Host.screen(view));
	}

	@Test
	void aboutOpensFromTheCentre() {
		FormView view = Host.open("bos_portal_personalcenter");
		// About opens bos_portal_about_new as a child, and the centre issues a showSlideBill
		// action.
		Host.click(view, "btn_about");
		FormView about = Host.lastChild(view);
		assertEquals("bos_portal_about_new", about.param.getFormId());
		assertTrue(Host.screen(view).contains("showSlideBill"), Host.screen(view));
	}
}
