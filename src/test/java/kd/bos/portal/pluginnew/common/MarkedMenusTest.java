/*
 * Exercises a user's marked menus in three places: the slide panel portal_usermarkedmenulist, its
 * chooser portal_setcommonfunc, and the favourites on bos_portal_myapp_new. setUp seeds clerk 2
 * with a role granting app gl (id a1), three menus under it, and marks on m1, m2 and m9. It then
 * opens app_homepage as main. The helpers write and read Store directly. marks() returns the
 * clerk's marked menu ids ordered by createtime, so one list equality checks both which marks
 * remain and their order.
 */
package kd.bos.portal.pluginnew.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class MarkedMenusTest {
	/**
	 * App home page opened in setUp; show() opens other forms as its children and returns the
	 * newest one.
	 */
	private FormView main;

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 2L, "name", "clerk", "usertype", "1");
		Store.put("perm_role", "id", 9L);
		Store.put("perm_userrole", "user", 2L, "role", 9L);
		Store.put("perm_roleperm", "role", 9L, "bizapp", "a1");
		Store.put("bos_formmeta", "id", "f1", "number", "app_homepage");
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", new LocaleString("财务云"), "seq", 1);
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", new LocaleString("总账"), "bizcloud", "c1", "seq", 1,
				"alluserapp", false, "usertype", "1", "mainformid", "f1");
		// m2 needs permission p_view, which the role lacks. m3 uses form gone_form and is only
		// marked in the test that expects its mark to be deleted.
		menu("m1", "凭证", "bos_portal_about", 1, null);
		menu("m2", "账簿", "bos_portal_about", 2, "p_view");
		menu("m3", "报表", "gone_form", 3, null);
		mark("m1", 1);
		mark("m2", 2);
		// m9 has no menu row at all.
		mark("m9", 3);
		Host.login(2L);
		main = Host.open("app_homepage");
	}

	private static void menu(String id, String name, String formId, int seq, String permission) {
		Store.put("bos_devportal_appmenu", "id", id, "bizappid", "a1", "parentid", "a1", "name", new LocaleString(name), "formid", formId,
				"seq", seq, "permission", permission);
	}

	private static void mark(String menuId, int second) {
		// Scales the second number to milliseconds for createtime, so 3 gives 3000 ms; this fixes
		// the order that marks() returns.
		Store.put("portal_usermarkedmenu", "user", 2L, "bizapp", "gl", "menu", menuId, "createtime", new Date(second * 1000L));
	}

	private static List<String> marks() {
		List<String> out = new ArrayList<>();
		for (DynamicObject m : Store.find("portal_usermarkedmenu", new QFilter[] { new QFilter("user", "=", 2L) }, "createtime")) {
			out.add(m.getString("menu"));
		}
		return out;
	}

	private FormView show(String formId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		main.showForm(p);
		return Host.lastChild(main);
	}

	@Test
	void oldPanelListsPermittedMarksDropsGoneOnesAndOpensAMark() {
		FormView panel = show("portal_usermarkedmenulist");
		Host.customEvent(panel, "afterShowSlideBill", "", "");
		String screen = Host.screen(panel);
		// m2 is hidden for lack of permission but keeps its mark. m9's mark is removed because no
		// menu exists for it.
		assertTrue(screen.contains("loadCommonFunctionData") && screen.contains("凭证") && !screen.contains("账簿"), screen);
		assertTrue(screen.contains("hidden: panel_addbutton"), screen);
		assertEquals(List.of("m1", "m2"), marks());
		// Clicking a function opens its form as a tab next to app_homepage and hides the slide
		// panel.
		Host.commonFunctionClick(panel, "commonfuncap", Map.of("groupId", "gl", "itemId", "m1"));
		String tabs = Host.screen(main);
		assertTrue(tabs.contains("tab app_homepage") && tabs.contains("tab bos_portal_about [m1"), tabs);
		assertTrue(Host.screen(panel).contains("showSlideBill: {formId=portal_usermarkedmenulist, show=false}"));
	}

	@Test
	void aMarkWhoseFormIsGoneIsDeletedAfterConfirming() {
		mark("m3", 4);
		FormView panel = show("portal_usermarkedmenulist");
		// m3 asks for confirmation, and Yes deletes that mark alone.
		Host.commonFunctionClick(panel, "commonfuncap", Map.of("groupId", "gl", "itemId", "m3"));
		Host.confirm(panel, MessageBoxResult.Yes);
		assertFalse(marks().contains("m3"));
		assertTrue(marks().contains("m1"));
	}

	/**
	 * Deletes every mark row for the given menu ids, whatever the user.
	 */
	private static void unmark(String... menuIds) {
		for (String m : menuIds) {
			Store.find("portal_usermarkedmenu", new QFilter("menu", "=", m)).forEach(r -> Store.delete("portal_usermarkedmenu", r.getPkValue()));
		}
	}

	@Test
	void chooseCommonFunctionsFromTheTreeAndSave() {
		unmark("m2", "m9");
		FormView panel = show("portal_usermarkedmenulist");
		Host.customEvent(panel, "afterShowSlideBill", "", "");
		Host.click(panel, "label_setpopular");
		FormView set = Host.lastChild(panel);
		assertEquals("portal_setcommonfunc", set.param.getFormId());
		// Only m1 is marked here, so the chooser's counter starts at 1.
		assertTrue(Host.screen(set).contains("control label_count: {text=1}"), Host.screen(set));
		Host.treeNodeClick(set, "cloudapptreeview", "gl");
		String tiles = Host.screen(set);
		// Tiles read id:name, with an asterisk on marked menus. m2 is absent without its
		// permission.
		assertTrue(tiles.contains("m1:凭证*") && tiles.contains("m3:报表") && !tiles.contains("账簿"), tiles);
		// Clicking m3 selects it and clicking the marked m1 deselects it. Saving therefore leaves
		// only m3, and the panel then lists it.
		Host.tileItemClick(set, "tilepanel", "m3", "m3");
		Host.tileItemClick(set, "tilepanel", "m1", "m1");
		Host.click(set, "button_save");
		assertTrue(set.closed);
		assertEquals(List.of("m3"), marks());
		assertTrue(Host.screen(panel).contains("报表"), Host.screen(panel));
	}

	@Test
	void newPortalFavouritesOpenCancelAndCollect() {
		unmark("m2", "m9");
		FormView myApps = show("bos_portal_myapp_new");
		// Favourites come from the navigation control's state, and after unmarking only m1
		// remains.
		List<Map<String, Object>> favs = (List<Map<String, Object>>) myApps.getControl("appnavigationmenuap").getState().get("favorites");
		assertEquals(1, favs.size(), favs.toString());
		assertEquals("凭证", favs.get(0).get("name"));
		Host.navigationMenu(myApps, "appnavigationmenuap", "favoriteItemClick", Map.of("id", "m1", "appId", "a1"));
		assertTrue(Host.screen(main).contains("tab bos_portal_about [m1"), Host.screen(main));
		// cancelFavorite deletes the mark at once, with no save step.
		Host.navigationMenu(myApps, "appnavigationmenuap", "menuClick", Map.of("type", "cancelFavorite", "id", "m1", "appId", "a1"));
		assertEquals(List.of(), marks());
		Host.navigationMenu(myApps, "appnavigationmenuap", "addFavorite", Map.of());
		FormView collect = Host.lastChild(myApps);
		assertEquals("portal_collect_setting", collect.param.getFormId());
		String tiles = Host.screen(collect);
		// m1 is now offered unstarred. Clicking it counts one collected menu, and saving restores
		// the mark.
		assertTrue(tiles.contains("m1:凭证") && !tiles.contains("m1:凭证*"), tiles);
		Host.tileItemClick(collect, "tilepanel", "m1", "m1");
		assertTrue(Host.screen(collect).contains("已收藏1个菜单"), Host.screen(collect));
		Host.click(collect, "button_save");
		assertEquals(List.of("m1"), marks());
	}
}
