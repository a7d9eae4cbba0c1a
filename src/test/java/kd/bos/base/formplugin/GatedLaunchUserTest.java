/*
 * Tests the gray-release user list, its user picker and what is sent to the management centre.
 * Setup stores two organisations and four users: ann works full-time in Sales and part-time in
 * R&D, bob works full-time in R&D, and cy is disabled. User 1 is logged in as administrator. The
 * posts helper builds department rows from pairs, add opens the picker and optionally picks users,
 * and sent reads the userlist of the latest mc_grayuserinfo record. The tests cover adding single
 * users and duplicates, deletion, the administrator's charge-user scope and the admin-only rules.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class GatedLaunchUserTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_org", "id", 10L, "name", "Sales");
		Store.put("bos_org", "id", 11L, "name", "R&D");
		Store.put("bos_user", "id", 1L, "name", "admin", "enable", true);
		Store.put("bos_user", "id", 7L, "name", "ann", "enable", true, "entryentity", posts(11L, true, 10L, false));
		Store.put("bos_user", "id", 8L, "name", "bob", "enable", true, "entryentity", posts(11L, false));
		Store.put("bos_user", "id", 9L, "name", "cy", "enable", false);
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
	}

	/** A user's departments: org id, part-time flag pairs. */
	private static DynamicObjectCollection posts(Object... orgAndPartJob) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
		// Arguments are read in pairs (org id, part-time flag); an odd count throws
		// ArrayIndexOutOfBoundsException at i + 1.
		for (int i = 0; i < orgAndPartJob.length; i += 2) {
			DynamicObject row = rows.addNew();
			// dpt holds the stored organisation record itself, not its id.
			row.set("dpt", Store.get("bos_org", orgAndPartJob[i]));
			row.set("ispartjob", orgAndPartJob[i + 1]);
		}
		return rows;
	}

	private static FormView add(FormView list, Object... userIds) {
		Host.itemClick(list, "btn_add");
		FormView picker = Host.lastChild(list);
		if (userIds.length > 0) {
			Host.pick(picker, userIds);
		}
		return picker;
	}

	/** The user ids last sent to the management centre. */
	private static Object sent() {
		List<DynamicObject> sends = Store.find("mc_grayuserinfo");
		// Returns the marker "nothing" when no send happened, so an assertion failure shows that
		// instead of null.
		return sends.isEmpty() ? "nothing" : sends.get(sends.size() - 1).get("userlist");
	}

	@Test
	void addedUsersAreListedWithTheirMainDepartmentAndSentToTheManagementCentre() {
		FormView list = Host.open("gated_launch_user_list");
		FormView picker = add(list);
		String users = Host.screen(picker);
		// Disabled users such as cy are not offered in the picker.
		assertTrue(users.contains("name=ann") && users.contains("name=bob") && !users.contains("name=cy"), users);
		Host.pick(picker, 7L);
		assertEquals(List.of("7"), sent());
		add(list, 7L, 8L);
		String screen = Host.screen(list);
		// Picking 7 and 8 while 7 is already listed saves only 8 and reports both counts in one
		// confirmation.
		assertTrue(screen.contains("confirm(OK): 保存成功1个用户，1个用户已存在"), screen);
		// oraname is the user's non-part-time department: ann shows Sales even though her R&D row
		// comes first.
		assertTrue(screen.matches("(?s).*user=ann, id=\\d+, oraname=Sales\n.*user=bob, id=\\d+, oraname=R&D\n.*"), screen);
		// Each send carries every listed gray user, not only the new ones. After 7 is deleted, the
		// send holds just "8".
		assertEquals(List.of("7", "8"), sent());

		Host.selectRows(list, Store.find("gated_launch_user", new QFilter("user", "=", 7L)).get(0).getPkValue());
		assertTrue(Host.invokeOperation(list, "delete").isSuccess());
		assertEquals(List.of("8"), sent());
		assertEquals(1, Store.find("gated_launch_user").size());
	}

	@Test
	void aSingleUserAlreadyPresentIsRefused() {
		FormView list = Host.open("gated_launch_user_list");
		add(list, 8L);
		add(list, 8L);
		// A single user who is already listed gets an error rather than the mixed-result
		// confirmation, and nothing is added.
		assertTrue(Host.screen(list).contains("error: 保存失败，用户已存在"), Host.screen(list));
		assertEquals(1, Store.find("gated_launch_user").size());
	}

	@Test
	void thePickerOffersOnlyTheUsersTheAdministratorIsInChargeOf() {
		DynamicObject admin = Store.find("perm_admin").get(0);
		// With chargeusers "8,9", the picker offers only users in that set who are also enabled,
		// so only bob remains.
		admin.set("chargeusers", "8,9");
		Store.save(admin);
		String users = Host.screen(add(Host.open("gated_launch_user_list")));
		assertTrue(users.contains("name=bob") && !users.contains("name=ann") && !users.contains("name=cy"), users);
	}

	@Test
	void onlyAdministratorsOpenTheListAndAddUsers() {
		FormView list = Host.open("gated_launch_user_list");
		// Admin rights are removed after the list has opened: the add button is refused with a
		// tip, and no picker child is created.
		Store.delete("perm_admin", Store.find("perm_admin").get(0).getPkValue());
		Host.itemClick(list, "btn_add");
		assertTrue(Host.screen(list).contains("tip: 当前用户无权添加用户"), Host.screen(list));
		assertEquals(null, Host.lastChild(list));
		FormView again = Host.open("gated_launch_user_list");
		// Reopening the list without rights closes it before any list data is shown.
		assertTrue(again.closed);
		assertFalse(Host.screen(again).contains("list gated_launch_user"));
	}
}
