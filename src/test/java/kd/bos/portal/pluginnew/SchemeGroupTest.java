/*
 * Tests scheme groups and their members as admin user 2, with four enabled users and three groups
 * seeded. The group with the fixed pk and number HIDDEN shows in neither the group tree nor the
 * group list. The tests add and remove members from the tree list, refuse to delete a group that
 * has users, list groups, and change a user's groups from the user form, checking
 * portal_group_user_rel rows each time.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class SchemeGroupTest {
	Object sales;
	Object buyers;

	@BeforeEach
	void setUp() {
		Host.reset();
		for (long id = 1; id <= 4; id++) {
			Store.put("bos_user", "id", id, "name", "user" + id, "enable", true);
		}
		Store.put("perm_admin", "user", 2L, "admintype", "10");
		Host.login(2L);
		// The tree and the group list both leave this fixed-pk group out.
		Store.put("portal_scheme_group", "id", 641718110033824768L, "number", "HIDDEN", "name", "hidden");
		sales = Store.put("portal_scheme_group", "number", "G1", "name", "sales").getPkValue();
		buyers = Store.put("portal_scheme_group", "number", "G2", "name", "buyers").getPkValue();
	}

	/**
	 * Returns the membership rows of one group.
	 */
	static List<DynamicObject> members(Object group) {
		return Store.find("portal_group_user_rel", new QFilter("group", "=", group));
	}

	@Test
	void addAndRemoveGroupUsers() {
		FormView tree = Host.open("portal_group_user_rel_list");
		String screen = Host.screen(tree);
		assertTrue(screen.contains("nodes=[全部[sales, buyers]]") && screen.contains("shown: btnnew"), screen);
		Host.itemClick(tree, "btn_add");
		// Adding users before a group node is chosen only shows a tip.
		assertTrue(Host.screen(tree).contains("tip: 请先选择分组。"));
		Host.treeNodeClick(tree, "treeview", String.valueOf(sales));
		Host.itemClick(tree, "btn_add");
		FormView users = Host.lastChild(tree);
		assertTrue(Host.screen(users).contains("list bos_user (4 rows)"), Host.screen(users));
		// Picking users 3 and 4 saves two membership rows and refreshes the list to 2 rows;
		// picking user 3 again is refused as a duplicate.
		Host.pick(users, 3L, 4L);
		assertTrue(Host.screen(tree).contains("success: 保存成功。"));
		assertEquals(2, members(sales).size());
		assertTrue(Host.screen(tree).contains("list portal_group_user_rel (2 rows)"), Host.screen(tree));
		Host.itemClick(tree, "btn_add");
		Host.pick(Host.lastChild(tree), 3L);
		assertTrue(Host.screen(tree).contains("error: 保存失败，用户已存在。"));
		// another group shows none of them
		Host.treeNodeClick(tree, "treeview", String.valueOf(buyers));
		assertTrue(Host.screen(tree).contains("list portal_group_user_rel (0 rows)"));
		Host.treeNodeClick(tree, "treeview", String.valueOf(sales));
		Host.itemClick(tree, "btn_delete");
		// Delete with no selected row shows a tip; after a row is selected and Yes is confirmed,
		// one row is removed and 1 remains.
		assertTrue(Host.screen(tree).contains("tip: 请先选择要删除的用户。"));
		Host.selectRows(tree, members(sales).get(0).getPkValue());
		Host.itemClick(tree, "btn_delete");
		Host.confirm(tree, MessageBoxResult.Yes);
		assertTrue(Host.screen(tree).contains("success: 成功删除1个用户。"), Host.screen(tree));
		assertEquals(1, members(sales).size());
	}

	@Test
	void aGroupWithUsersIsNotDeleted() {
		Store.put("portal_group_user_rel", "user", 3L, "group", sales);
		FormView tree = Host.open("portal_group_user_rel_list");
		Host.click(tree, "btnedit");
		// Editing with no group node selected shows a tip.
		assertTrue(Host.screen(tree).contains("tip: 请先选择用户组节点。"));
		Host.treeNodeClick(tree, "treeview", String.valueOf(sales));
		Host.click(tree, "btndel");
		Host.confirm(tree, MessageBoxResult.Yes);
		// sales still has user 3, so deleting it is refused even after Yes; the empty buyers group
		// is deleted and leaves the tree.
		assertTrue(Host.screen(tree).contains("tip: 该分组存在用户，不能删除。"));
		Host.treeNodeClick(tree, "treeview", String.valueOf(buyers));
		Host.click(tree, "btndel");
		Host.confirm(tree, MessageBoxResult.Yes);
		String screen = Host.screen(tree);
		assertTrue(screen.contains("success: 删除成功。") && screen.contains("nodes=[全部[sales]]"), screen);
		assertEquals(null, Store.get("portal_scheme_group", buyers));
		assertTrue(Store.get("portal_scheme_group", sales) != null);
		// New opens the portal_scheme_group form as a child of the tree.
		Host.click(tree, "btnnew");
		assertEquals("portal_scheme_group", Host.lastChild(tree).getFormShowParameter().getFormId());
	}

	@Test
	void groupList() {
		String screen = Host.screen(Host.open("portal_scheme_group_list"));
		assertTrue(screen.contains("list portal_scheme_group (2 rows)") && !screen.contains("hidden"), screen);
	}

	@Test
	void aUsersGroups() {
		Store.put("portal_group_user_rel", "user", 3L, "group", sales);
		BillShowParameter p = new BillShowParameter();
		p.setFormId("bos_user_schemegroup");
		p.setPkId(3L);
		FormView user = Host.open(p);
		// The user form lists user 3's group sales; saving buyers in its place adds a buyers row
		// and removes the sales row.
		assertTrue(Host.screen(user).contains("0: pkid=") && Host.screen(user).contains("fbasedataid=sales"), Host.screen(user));
		Host.setValue(user, "group", new Object[] { buyers });
		Host.invokeOperation(user, "save");
		assertEquals(buyers, members(buyers).get(0).getDynamicObject("group").getPkValue());
		assertTrue(members(sales).isEmpty());
	}
}
