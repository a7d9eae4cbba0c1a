/*
 * Drives the old app list tenant_myapp through custom-list events on bizcustomlistap, and the new
 * bos_portal_myapp_new through its navigation menu control. setUp seeds admin 1 with a perm_admin
 * row, clerk 2, two clouds and three apps, then logs in the admin. The old page answers with
 * recorded actions such as APPSTORELIST carrying JSON. lastAction fetches the newest such action,
 * and onlyFirstApp trims it into the apps argument for saveapps and addapp. Saved schemes are read
 * back through UserConfigServiceHelper settings.
 */
package kd.bos.portal.pluginnew.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class MyAppsTest {

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin", "usertype", "1");
		Store.put("perm_admin", "user", 1L);
		Store.put("bos_user", "id", 2L, "name", "clerk", "usertype", "1");
		Store.put("bos_formmeta", "id", "f1", "number", "app_homepage");
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", new LocaleString("财务云"), "seq", 1);
		Store.put("bos_devportal_bizcloud", "id", "c2", "number", "hr", "name", new LocaleString("人力云"), "seq", 2);
		app("a1", "gl", "总账", "c1", 1);
		app("a2", "ap", "应付", "c1", 2);
		app("a3", "hrpi", "人员", "c2", 1);
		Host.login(1L);
	}

	/**
	 * Every app is seeded with alluserapp false, user type 1, home form f1 and isv isv1; only the
	 * cloud, number, name and seq differ.
	 */
	private static void app(String id, String number, String name, String cloud, int seq) {
		Store.put("bos_devportal_bizapp", "id", id, "number", number, "name", new LocaleString(name), "bizcloud", cloud, "seq", seq,
				"alluserapp", false, "usertype", "1", "mainformid", "f1", "isv", "isv1");
	}

	/** The apps as the page listed them, with only the first cloud and its first app kept (as the user arranges them). */
	private static String onlyFirstApp(FormView view) {
		String listed = lastAction(view, "APPSTORELIST");
		// The JSON follows the first ': ' in the action text, so APPSTORELIST: [[...]] yields the
		// array of cloud entries.
		JSONArray clouds = JSON.parseArray(listed.substring(listed.indexOf(": ") + 2));
		JSONArray first = clouds.getJSONArray(0);
		JSONArray kept = new JSONArray();
		// Keeps the first two elements of the first cloud entry and wraps them in a new outer
		// array of one entry.
		kept.add(first.subList(0, 2));
		return kept.toJSONString();
	}

	/**
	 * Returns the newest recorded action starting with the name plus ': ', or null when none does.
	 */
	private static String lastAction(FormView view, String name) {
		String last = null;
		for (String a : view.actions) {
			if (a.startsWith(name + ": ")) {
				last = a;
			}
		}
		return last;
	}

	@Test
	void oldMyAppsListsAppsByCloudAndSavesThePersonalScheme() {
		FormView view = Host.open("tenant_myapp");
		// app_store_list runs first so that a list action exists for onlyFirstApp to trim.
		Host.customListClick(view, "bizcustomlistap", "app_store_list", null);
		String list = lastAction(view, "APPSTORELIST");
		assertTrue(list.contains("\"a1\"") && list.contains("\"a2\"") && list.contains("\"a3\""), list);
		// With ischeckdefault false, the trimmed scheme is stored as the admin's appPersonalList
		// and the resent list holds only a1.
		Host.customListClick(view, "bizcustomlistap", "saveapps", "{\"apps\":" + onlyFirstApp(view) + ",\"ischeckdefault\":false}");
		assertTrue(UserConfigServiceHelper.getSetting(1L, "appPersonalList") != null);
		list = lastAction(view, "APPSTORELIST");
		assertTrue(list.contains("\"a1\"") && !list.contains("\"a2\"") && !list.contains("\"a3\""), list);
		assertTrue(Host.screen(view).contains("success: "), Host.screen(view));
	}

	@Test
	void tenantSchemeCountsForTheAdministratorsResetFlag() {
		FormView view = Host.open("tenant_myapp");
		Host.customListClick(view, "bizcustomlistap", "app_store_list", null);
		// Before any tenant save, the individualisation flag is reported false.
		Host.customListClick(view, "bizcustomlistap", "isadminuser", null);
		assertEquals("APPINDIVIDUALIZATIONSTORELIST: false", lastAction(view, "APPINDIVIDUALIZATIONSTORELIST"));
		// With ischeckdefault and isadminsave both true, the scheme is stored as
		// tenantPersonalList under user id 0 and no personal setting is written.
		Host.customListClick(view, "bizcustomlistap", "saveapps", "{\"apps\":" + onlyFirstApp(view) + ",\"ischeckdefault\":true,\"isadminsave\":true}");
		assertNull(UserConfigServiceHelper.getSetting(1L, "appPersonalList"));
		assertTrue(UserConfigServiceHelper.getSetting(0L, "tenantPersonalList") != null);
		Host.customListClick(view, "bizcustomlistap", "isadminuser", null);
		assertEquals("ISMANAGER: true", lastAction(view, "ISMANAGER"));
		assertEquals("APPINDIVIDUALIZATIONSTORELIST: true", lastAction(view, "APPINDIVIDUALIZATIONSTORELIST"));
		// the tenant scheme now shapes every user's list
		Host.login(2L);
		// The clerk's role grants a1 and a3, yet only a1 is listed because the tenant scheme keeps
		// a1 alone.
		Store.put("perm_role", "id", 9L);
		Store.put("perm_userrole", "user", 2L, "role", 9L);
		Store.put("perm_roleperm", "role", 9L, "bizapp", "a1");
		Store.put("perm_roleperm", "role", 9L, "bizapp", "a3");
		FormView clerk = Host.open("tenant_myapp");
		Host.customListClick(clerk, "bizcustomlistap", "app_store_list", null);
		String list = lastAction(clerk, "APPSTORELIST");
		assertTrue(list.contains("\"a1\"") && !list.contains("\"a2\"") && !list.contains("\"a3\""), list);
	}

	@Test
	void resetClearsThePersonalSchemeAfterConfirming() {
		FormView view = Host.open("tenant_myapp");
		Host.customListClick(view, "bizcustomlistap", "app_store_list", null);
		Host.customListClick(view, "bizcustomlistap", "saveapps", "{\"apps\":" + onlyFirstApp(view) + ",\"ischeckdefault\":false}");
		// resetapp asks first. Yes drops the personal setting, and the full list, including a3, is
		// sent again.
		Host.customListClick(view, "bizcustomlistap", "resetapp", null);
		Host.confirm(view, MessageBoxResult.Yes);
		assertNull(UserConfigServiceHelper.getSetting(1L, "appPersonalList"));
		assertTrue(lastAction(view, "APPSTORELIST").contains("\"a3\""));
		// restorefactory writes exactly one application log row with the operation name queried
		// below.
		Host.customListClick(view, "bizcustomlistap", "restorefactory", null);
		assertEquals(1, Store.find("bos_applog", new kd.bos.orm.query.QFilter("opname", "=", "恢复显示所有应用")).size());
	}

	@Test
	void openAppFeedbackAndAddApps() {
		FormView view = Host.open("tenant_myapp");
		Host.customListClick(view, "bizcustomlistap", "app_store_list", null);
		// gotoapp opens a1's app_homepage as a child whose page id is the app number plus the
		// parent's page id.
		Host.customListClick(view, "bizcustomlistap", "gotoapp", "{\"appid\":\"a1\",\"appname\":\"总账\"}");
		assertEquals("app_homepage", Host.lastChild(view).param.getFormId());
		assertEquals("gl" + view.getPageId(), Host.lastChild(view).getPageId());
		Host.customListClick(view, "bizcustomlistap", "feedback", null);
		assertEquals("bos_smc_feedbackbill", Host.lastChild(view).param.getFormId());
		JSONObject arg = new JSONObject();
		arg.put("cloudId", "c1");
		arg.put("apps", onlyFirstApp(view));
		// addapp gets the cloud id and the trimmed app list, and the picker shows listed apps as
		// selected. Picking a1 and a3 brings a3 and its cloud c2 into the list.
		Host.customListClick(view, "bizcustomlistap", "addapp", arg.toJSONString());
		FormView picker = Host.lastChild(view);
		assertEquals("bos_devp_apptreelistf7", picker.param.getFormId());
		assertTrue(Host.screen(picker).contains("name=总账 [selected]"), Host.screen(picker));
		Host.pick(picker, "a1", "a3");
		String list = lastAction(view, "APPSTORELIST");
		assertTrue(list.contains("\"a1\"") && list.contains("\"a3\"") && list.contains("\"c2\""), list);
	}

	@Test
	void renameAnAppAndACloud() {
		FormView view = Host.open("tenant_myapp");
		// appname is itself JSON of locale texts, so it is escaped twice inside the argument.
		Host.customListClick(view, "bizcustomlistap", "editappinfo",
				"{\"appid\":\"a1\",\"appname\":\"{\\\"zh_CN\\\":\\\"总账\\\"}\",\"issetdefault\":false,\"apps\":\"[]\"}");
		FormView edit = Host.lastChild(view);
		Host.setValue(edit, "appname", new LocaleString("总账管理"));
		Host.click(edit, "btnok");
		// Confirming the edit dialog reports the new name back to the list page through an action.
		assertTrue(lastAction(view, "AFTEREDITAPPOPERATION").contains("总账管理"), lastAction(view, "AFTEREDITAPPOPERATION"));
		Host.customListClick(view, "bizcustomlistap", "editcloudinfo", "{\"cloudid\":\"c1\",\"cloudname\":\"{\\\"zh_CN\\\":\\\"财务\\\"}\"}");
		edit = Host.lastChild(view);
		Host.setValue(edit, "cloudname", new LocaleString("财务共享云"));
		Host.click(edit, "btnok");
		assertTrue(lastAction(view, "AFTEREDITCLOUDOPERATION").contains("财务共享云"));
	}

	@Test
	void newMyAppsShowsAppsByCloudAndRemembersOpenedApps() {
		FormView view = Host.open("bos_portal_myapp_new");
		Map<String, Object> state = view.getControl("appnavigationmenuap").getState();
		List<Map<String, Object>> clouds = (List<Map<String, Object>>) state.get("myapps");
		// myapps holds one entry per cloud, with c1 first and carrying two apps.
		assertEquals(2, clouds.size(), state.toString());
		assertEquals("财务云", clouds.get(0).get("name"));
		assertEquals(2, ((List<?>) clouds.get(0).get("items")).size());
		// Opening a3 closes the slide bill and records a3, so a freshly opened page lists it first
		// under recentlyused.
		Host.navigationMenu(view, "appnavigationmenuap", "appItemClick", Map.of("appId", "a3"));
		assertEquals("app_homepage", Host.lastChild(view).param.getFormId());
		assertTrue(Host.screen(view).contains("showSlideBill: {formId=bos_portal_myapp_new, show=false}"), Host.screen(view));
		FormView again = Host.open("bos_portal_myapp_new");
		List<Map<String, Object>> recent = (List<Map<String, Object>>) again.getControl("appnavigationmenuap").getState().get("recentlyused");
		assertEquals("a3", recent.get(0).get("appId"));
	}

	@Test
	void appWithoutPermissionIsNotOpened() {
		// User 2 has no roles, so gotoapp by app number only shows a message and opens no app
		// page.
		Host.login(2L);
		FormView view = Host.open("tenant_myapp");
		Host.customListClick(view, "bizcustomlistap", "gotoapp", "{\"appnumber\":\"gl\",\"appname\":\"总账\"}");
		assertFalse(Host.screen(view).contains("opened app_homepage"), Host.screen(view));
		assertTrue(Host.screen(view).contains("message: "), Host.screen(view));
	}
}
