/*
 * Tests portal scheme listing, editing, saving, deletion, export and import as an admin user.
 * setUp seeds clouds C1 and C2, apps gl and ap in C1 and hrm in C2, and three schemes: one app
 * scheme each for A1 and A2 and one main scheme, each with one quick-launch card config. The list
 * filters rows by a cloud/app tree, the edit form saves group and org links, deletion removes the
 * deleted scheme's cards and links, and an exported package restores a removed scheme on import.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class PortalSchemeTest {
	/**
	 * Primary keys of the gl app scheme and the main scheme, used below as filter values and row
	 * selections.
	 */
	long appScheme;
	long mainScheme;

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 2L, "name", "admin", "enable", true);
		Store.put("perm_admin", "user", 2L, "admintype", "10");
		Host.login(2L);
		Store.put("bos_devportal_bizcloud", "id", "C1", "number", "fi", "name", "Finance", "seq", 1);
		Store.put("bos_devportal_bizcloud", "id", "C2", "number", "hr", "name", "People", "seq", 2);
		Store.put("bos_devportal_bizapp", "id", "A1", "number", "gl", "name", "Ledger", "bizcloud", "C1", "visible", true, "deploystatus", "2");
		Store.put("bos_devportal_bizapp", "id", "A2", "number", "ap", "name", "Payables", "bizcloud", "C1", "visible", true, "deploystatus", "2");
		Store.put("bos_devportal_bizapp", "id", "A3", "number", "hrm", "name", "Staff", "bizcloud", "C2", "visible", true, "deploystatus", "2");
		appScheme = scheme("gl home", "app", "A1");
		scheme("ap home", "app", "A2");
		mainScheme = scheme("main home", "main", null);
	}

	/**
	 * Puts one portal_scheme row and one card config that points back to it through
	 * mainpagelayout; app is null for a main-page scheme.
	 */
	static long scheme(String name, String pageType, String app) {
		long id = (Long) Store.put("portal_scheme", "number", name, "name", name, "schemetype", "1", "pagetype", pageType,
				"bizapp", app, "enable", "1", "isedit", "1", "ismultiorg", "1", "creator", 2L, "layout", "[]").getPkValue();
		Store.put("bos_mainpagecardconfig", "cardid", 7L, "cardtype", "bos_card_quicklaunch", "mainpagelayout", id, "config", "{}");
		return id;
	}

	@Test
	void schemeListWithItsCloudAppTree() {
		FormView list = Host.open("portal_scheme_list");
		String screen = Host.screen(list);
		// Only Finance with Ledger and Payables appears; cloud C2 and app hrm, which have no
		// scheme, are absent.
		assertTrue(screen.contains("nodes=[全部[Finance[Ledger, Payables]]]") && screen.contains("list portal_scheme (3 rows)"), screen);
		// Node keys are pk#app or pk#cloud: A1 yields its one scheme, C1 both app schemes, and the
		// main scheme has no app so it falls under neither.
		Host.treeNodeClick(list, "treeview", "A1#app");
		assertTrue(Host.screen(list).contains("list portal_scheme (1 rows)") && Host.screen(list).contains("gl home"));
		Host.treeNodeClick(list, "treeview", "C1#cloud");
		assertTrue(Host.screen(list).contains("list portal_scheme (2 rows)"));
	}

	@Test
	void editASchemeWithItsGroupsAndOrgs() {
		Object sales = Store.put("portal_scheme_group", "number", "G1", "name", "sales").getPkValue();
		Object buyers = Store.put("portal_scheme_group", "number", "G2", "name", "buyers").getPkValue();
		Object org = Store.put("bos_org", "number", "O1", "name", "HQ").getPkValue();
		// The main scheme starts linked to sales, so its group entry opens with 1 row.
		Store.put("protal_scheme_group_rel", "scheme", mainScheme, "group", sales);
		BillShowParameter p = new BillShowParameter();
		p.setFormId("portal_scheme");
		p.setPkId(mainScheme);
		FormView edit = Host.open(p);
		assertTrue(Host.screen(edit).contains("entry usergroup (1 rows)") && Host.screen(edit).contains("groupid=sales"), Host.screen(edit));
		edit.getModel().createNewEntryRow("usergroup");
		// The picker lists 1 row, buyers; sales, already on row 0, is not offered.
		FormView pick = Host.f7(edit, "groupid");
		assertTrue(Host.screen(pick).contains("list portal_scheme_group (1 rows)") && Host.screen(pick).contains("buyers"), Host.screen(pick));
		// Row index 1 is the entry row just created; saving adds a second group link and one org
		// link row.
		Host.setValue(edit, "groupid", buyers, 1);
		edit.getModel().createNewEntryRow("orgentiry");
		Host.setValue(edit, "orgid", org, 0);
		Host.invokeOperation(edit, "save");
		assertEquals(2, Store.find("protal_scheme_group_rel", new QFilter("scheme", "=", mainScheme)).size());
		assertEquals(org, Store.find("bos_orgmainpage_rel").get(0).getDynamicObject("org").getPkValue());
	}

	@Test
	void aNewSchemeIsSavedOnceWithItsGroupLinks() {
		Object sales = Store.put("portal_scheme_group", "number", "G1", "name", "sales").getPkValue();
		// A new scheme: saving writes one portal_scheme row, and the group link points at the pk
		// assigned on that save.
		FormView edit = Host.open("portal_scheme");
		Host.setValue(edit, "number", "new");
		edit.getModel().createNewEntryRow("usergroup");
		Host.setValue(edit, "groupid", sales, 0);
		Host.invokeOperation(edit, "save");
		Object pk = edit.getModel().getDataEntity().getPkValue();
		assertEquals(1, Store.find("portal_scheme", new QFilter("number", "=", "new")).size());
		assertEquals(pk, Store.find("protal_scheme_group_rel").get(0).getDynamicObject("scheme").getPkValue());
	}

	@Test
	void deleteASchemeWithItsCardsAndGroupLinks() {
		Object sales = Store.put("portal_scheme_group", "number", "G1", "name", "sales").getPkValue();
		Store.put("protal_scheme_group_rel", "scheme", appScheme, "group", sales);
		Store.put("protal_scheme_group_rel", "scheme", mainScheme, "group", sales);
		FormView list = Host.open("portal_scheme_list");
		// Deleting the app scheme removes its card config and its group link, so the one remaining
		// link belongs to the main scheme.
		Host.selectRows(list, appScheme);
		Host.invokeOperation(list, "delete");
		assertTrue(Host.screen(list).contains("list portal_scheme (2 rows)"), Host.screen(list));
		assertTrue(Store.find("bos_mainpagecardconfig", new QFilter("mainpagelayout", "=", appScheme)).isEmpty());
		assertEquals(1, Store.find("bos_mainpagecardconfig").size() - 1);
		assertEquals(mainScheme, Store.find("protal_scheme_group_rel").get(0).getDynamicObject("scheme").getPkValue());
	}

	@Test
	void exportAndImportASchemePackage() {
		FormView list = Host.open("portal_scheme_list");
		Host.itemClick(list, "exportscheme");
		// Export with no selected row only shows a tip.
		assertTrue(Host.screen(list).contains("tip: 请选择要执行的数据"));
		Host.selectRows(list, mainScheme);
		Host.itemClick(list, "exportscheme");
		String screen = Host.screen(list);
		// 16 is the length of "action openUrl: "; the URL runs to the end of that line and its
		// name begins with the scheme name and a dash.
		String url = screen.substring(screen.indexOf("action openUrl: ") + 16).split("\n")[0];
		assertTrue(url.contains("main home-"), screen);
		// Removing both the scheme and its card means import has to recreate each of them.
		Store.delete("portal_scheme", mainScheme);
		Store.delete("bos_mainpagecardconfig", Store.find("bos_mainpagecardconfig", new QFilter("mainpagelayout", "=", mainScheme)).get(0).getPkValue());
		Host.itemClick(list, "importscheme");
		FormView in = Host.lastChild(list);
		Host.click(in, "confirm");
		assertTrue(Host.screen(in).contains("tip: 请先上传首页方案文件。"));
		Host.upload(in, "attachmentpanelap", java.util.Map.of("name", "main.zip", "url", url));
		Host.click(in, "confirm");
		// Import restores the scheme under the same pk, with its layout, name and one card config.
		assertTrue(in.closed && Host.screen(list).contains("tip: 方案:main.zip,已被成功执行，已生效。"), Host.screen(list));
		assertEquals("[]", Store.get("portal_scheme", mainScheme).getString("layout"));
		assertEquals("main home", Host.text(Store.get("portal_scheme", mainScheme).get("name")));
		assertEquals(1, Store.find("bos_mainpagecardconfig", new QFilter("mainpagelayout", "=", mainScheme)).size());
		// the same package again: the script has run already
		in = Host.open("bos_installapp_scheme");
		Host.upload(in, "attachmentpanelap", java.util.Map.of("name", "main.zip", "url", url));
		Host.click(in, "confirm");
		assertTrue(in.returnData.toString().contains("repeatsqllist"), String.valueOf(in.returnData));
	}
}
