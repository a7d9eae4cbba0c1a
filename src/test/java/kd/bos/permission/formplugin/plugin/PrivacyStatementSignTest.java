/*
 * Tests signing privacy statements and viewing signatures. The sign page is opened with a JSON
 * data parameter that names a statement pk, the content to show, the form and a location. Agreeing
 * or declining writes a userprivacystmt row, and an earlier signature is moved to
 * userprivacystmthistory. The signatures list and its detail page are checked for which users an
 * admin may see and which buttons each viewer gets. Setup stores two statement versions for
 * bos_login and keeps their pks in v1 and v2.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;

class PrivacyStatementSignTest {
	/**
	 * Primary key of the older statement, as returned by the store.
	 */
	private Object v1;
	private Object v2;

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("bos_user", "id", 2L, "name", "clerk");
		Store.put("bos_user", "id", 3L, "name", "guest");
		Store.put("bos_user", "id", 4L, "name", "orgadmin");
		Store.put("perm_admin", "user", 1L);
		// User 4 is in charge only of user 2, the clerk.
		Store.put("perm_admin", "user", 4L, "chargeusers", "2");
		Store.put("bos_formmeta", "id", "bos_login", "number", "bos_login");
		v1 = Store.put("privacystatement", "version", "v1", "form", "bos_login", "content_tag", "<b>old terms</b>").getPkValue();
		v2 = Store.put("privacystatement", "version", "v2", "form", "bos_login", "content_tag", "<b>new terms</b>").getPkValue();
	}

	/**
	 * Builds the data JSON by string concatenation, so pkid is sent as a string whatever its type;
	 * the content sent is fixed and differs from the stored statement text.
	 */
	private static FormView signPage(Object pkid) {
		return Host.open("privacystmtsignpage",
				Map.of("data", "{\"pkid\":\"" + pkid + "\",\"content\":\"<b>terms</b>\",\"formid\":\"bos_login\",\"location\":\"login\"}"));
	}

	@Test
	void agreeSavesSignatureAndMovesEarlierOneToHistory() {
		Host.login(2L);
		FormView page = signPage(v1);
		String screen = Host.screen(page);
		// The content is shown wrapped in a div, and the back-out button is hidden on the sign
		// page.
		assertTrue(screen.contains("content=<div><b>terms</b></div>") && screen.contains("hidden: btnbkout"), screen);
		Host.click(page, "btnok");
		assertTrue(page.closed);
		// Signing v2 after v1 must leave one current row, for v2, and move the v1 signature into
		// history.
		Host.click(signPage(v2), "btnok");
		List<DynamicObject> current = Store.find("userprivacystmt");
		assertEquals(1, current.size());
		assertEquals(v2, current.get(0).get("privacystmt.id"));
		assertEquals(1, current.get(0).getInt("isagree"));
		List<DynamicObject> history = Store.find("userprivacystmthistory");
		assertEquals(1, history.size());
		assertEquals(v1, history.get(0).get("privacystmt.id"));
	}

	@Test
	void declineAsksThenSavesAndLogsOut() {
		Host.login(2L);
		FormView page = signPage(v2);
		Host.click(page, "btncancel");
		assertTrue(Host.screen(page).contains("confirm(YesNo): 尚未同意服务条款，是否退出账号？"), Host.screen(page));
		// Answering Yes must save a row with isagree 0, send the page to the logout URL and write
		// an app log entry for bos_user.
		Host.confirm(page, MessageBoxResult.Yes);
		assertEquals(0, Store.find("userprivacystmt").get(0).getInt("isagree"));
		assertTrue(Host.screen(page).contains("auth/logout.do"), Host.screen(page));
		assertEquals("bos_user", Store.find("bos_applog").get(0).getString("bizobj"));
	}

	@Test
	void signaturesListShowsUsersInChargeAndOpensDetailAndHistory() {
		Store.put("userprivacystmt", "user", 2L, "privacystmt", v2, "isagree", 1);
		Store.put("userprivacystmt", "user", 3L, "privacystmt", v2, "isagree", 1);
		// User 4's own signature, selected later to open the detail page.
		Object own = Store.put("userprivacystmt", "user", 4L, "privacystmt", v2, "isagree", 1).getPkValue();
		Store.put("userprivacystmthistory", "user", 4L, "privacystmt", v1, "isagree", 1);
		Store.put("userprivacystmthistory", "user", 2L, "privacystmt", v1, "isagree", 1);
		Host.login(4L);
		FormView list = Host.open("userprivacystmt");
		String screen = Host.screen(list);
		// Guest is not in user 4's charge, so only the clerk's row and user 4's row are listed.
		assertTrue(screen.contains("(2 rows)") && screen.contains("user=clerk") && !screen.contains("guest"), screen);
		Host.itemClick(list, "tbldetail");
		// With no row selected, the detail button only shows a tip.
		assertTrue(Host.screen(list).contains("tip: 请选择要执行的数据。"), Host.screen(list));
		Host.selectRows(list, own);
		Host.itemClick(list, "tbldetail");
		FormView detail = Host.lastChild(list);
		screen = Host.screen(detail);
		// For the viewer's own signature, the detail page shows the stored statement text and
		// hides both btnok and btnisee, leaving back-out available.
		assertTrue(screen.contains("<b>new terms</b>") && screen.contains("hidden: btnok") && screen.contains("hidden: btnisee"), screen);
		Host.click(detail, "btnbkout");
		assertTrue(Host.screen(detail).contains("撤销同意服务条款"), Host.screen(detail));
		Host.itemClick(list, "tblhistory");
		FormView history = Host.lastChild(list);
		screen = Host.screen(history);
		// History must list only user 4's row out of the two history rows, following the selected
		// signature's user.
		assertTrue(screen.contains("list userprivacystmthistory (1 rows)") && screen.contains("user=orgadmin"), screen);
	}

	@Test
	void otherUsersRecordOpensReadOnly() {
		// A clerk's row viewed by admin 1: the detail page must hide back-out and show btnisee,
		// which closes the page.
		Object clerks = Store.put("userprivacystmt", "user", 2L, "privacystmt", v2, "isagree", 2).getPkValue();
		Host.login(1L);
		FormView list = Host.open("userprivacystmt");
		Host.selectRows(list, clerks);
		Host.itemClick(list, "tbldetail");
		FormView detail = Host.lastChild(list);
		String screen = Host.screen(detail);
		assertTrue(screen.contains("hidden: btnbkout") && screen.contains("shown: btnisee"), screen);
		Host.click(detail, "btnisee");
		assertTrue(detail.closed);
	}
}
