/*
 * Covers the list and edit forms of the all-user app blacklist, whose rows pair an organization
 * with a business app. Setup makes user 1 a permission admin with no charged orgs, user 4 an admin
 * in charge of org 10 only, and user 2 a plain user. Each test logs in as one of them before
 * opening a form.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class AllUserAppBlackListTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("bos_user", "id", 4L, "name", "orgadmin");
		Store.put("bos_user", "id", 2L, "name", "clerk");
		Store.put("perm_admin", "user", 1L);
		// chargeorgs holds the id of North, so user 4 must see only North's row.
		Store.put("perm_admin", "user", 4L, "chargeorgs", "10");
		Store.put("bos_org", "id", 10L, "name", "North");
		Store.put("bos_org", "id", 20L, "name", "South");
		Store.put("perm_allusrappblacklist", "org", 10L, "bizapp", "crm");
		Store.put("perm_allusrappblacklist", "org", 20L, "bizapp", "hr");
	}

	@Test
	void listShowsRowsOfOrgsInChargeAndFiltersByPickedOrg() {
		Host.login(4L);
		String screen = Host.screen(Host.open("perm_allusrappblacklist_list"));
		assertTrue(screen.contains("(1 rows)") && screen.contains("org=North") && !screen.contains("South"), screen);
		Host.login(1L);
		FormView list = Host.open("perm_allusrappblacklist_list");
		assertTrue(Host.screen(list).contains("(2 rows)"), Host.screen(list));
		// Opens the F7 picker of the org filter; its show parameter must carry isOrgBaseAdmin
		// true.
		ListView orgs = Host.filterF7(list, "org");
		assertEquals(Boolean.TRUE, orgs.getFormShowParameter().getCustomParam("isOrgBaseAdmin"));
		// Picking South narrows the list to its single row.
		Host.pick(orgs, 20L);
		screen = Host.screen(list);
		assertTrue(screen.contains("(1 rows)") && screen.contains("org=South"), screen);
	}

	@Test
	void nonAdminCannotOpenList() {
		Host.login(2L);
		assertTrue(Host.screen(Host.open("perm_allusrappblacklist_list")).contains("not opened: 当前用户不是管理员"));
	}

	@Test
	void editFormOrgPickerIsForOrgBaseAdmin() {
		Host.login(1L);
		FormView edit = Host.open("perm_allusrappblacklist");
		// The org field must carry the same custom param on the edit form as its F7 picker does.
		assertTrue(Host.screen(edit).contains("control org: {isOrgBaseAdmin=true}"), Host.screen(edit));
		ListView orgs = Host.f7(edit, "org");
		assertEquals(Boolean.TRUE, orgs.getFormShowParameter().getCustomParam("isOrgBaseAdmin"));
		Host.pick(orgs, 10L);
		assertEquals("North", ((DynamicObject) edit.getModel().getValue("org")).getString("name"));
	}
}
