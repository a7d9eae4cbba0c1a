/*
 * Drives AI commands against the main console page in two ways. asyncMessage takes a JSON
 * actionName and parameter and returns the pushes it produced; runAICommand runs one command on a
 * given page. Setup registers cloud fi, app gl with home form app_homepage, and menu m1 that opens
 * portal_demobill. It then opens the console and stores a web socket whose id is the console's
 * page id, tied to the login's session and account. Pages opened by a command get ids made of a
 * key plus the root page id, e.g. m1 followed by pid, which is how the tests find them.
 */
package kd.bos.portal.ai;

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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.mvc.form.FormView;

class AICommandsTest {
	private FormView main;
	/**
	 * Page id of the main console, also used as its socket id and as the suffix of child page ids.
	 */
	private String pid;

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann", "usertype", "1");
		Store.put("perm_admin", "user", 1L);
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", "Finance", "seq", 1);
		Store.put("bos_formmeta", "id", "f1", "number", "app_homepage", "name", "App home", "bizappid", "a1");
		Store.put("bos_formmeta", "id", "f2", "number", "portal_demobill", "name", "Demo bill", "bizappid", "a1");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", "Ledger", "bizcloud", "c1", "mainformid", "f1");
		Store.put("bos_devportal_appmenu", "id", "m1", "bizappid", "a1", "name", "Demo bills", "formid", "f2");
		RequestContext rc = Host.login(1L);
		main = Host.open("pc_main_console");
		pid = main.getPageId();
		// the main page's web socket in this session
		Store.put("bos_websocket", "wsid", pid, "sessionid", rc.getGlobalSessionId(), "accountid", rc.getAccountId(), "userid", "1");
	}

	/**
	 * Turns alternating keys and values into a map; keys must be strings, and an odd count fails
	 * when reading the missing last value.
	 */
	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> p = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], kv[i + 1]);
		}
		return p;
	}

	@Test
	void asyncMessageOpensAndClosesAMenuOnEveryRootPageOfTheSession() {
		List<PushMessage> pushed = Host.asyncMessage("aicommand", "{\"actionName\":\"openMenu\",\"parameter\":{\"menuId\":\"m1\",\"bizappId\":\"a1\"}}");
		// The session has one root page, so there is one push, addressed to pid.
		assertEquals(1, pushed.size());
		assertEquals(pid, pushed.get(0).getTo());
		// The menu opens as a tab inside the app's home form.
		assertTrue(Host.screen(main).contains("tab portal_demobill [m1" + pid + "] in app_homepage\n"));

		Host.asyncMessage("aicommand", "{\"actionName\":\"closeMenu\",\"parameter\":{\"menuId\":\"m1\",\"bizappId\":\"a1\"}}");
		assertTrue(Host.screen(main).contains("[m1" + pid + "] in app_homepage closed"));
		// openMenu without a parameter produces no push.
		assertEquals(0, Host.asyncMessage("aicommand", "{\"actionName\":\"openMenu\"}").size());
	}

	@Test
	void eachPushCarriesOnlyItsCommandsActions() {
		String open = "{\"actionName\":\"openMenu\",\"parameter\":{\"menuId\":\"m1\",\"bizappId\":\"a1\"}}";
		// An openMenu push must not carry setSlideBillFormId, and a second call must hold only its
		// own actions.
		assertFalse(Host.asyncMessage("aicommand", open).get(0).getBody().contains("setSlideBillFormId"));
		// The body is exactly two activate actions: first the app page gl plus pid, then the menu
		// page m1 plus pid.
		assertEquals("[\"activate: gl" + pid + "\",\"activate: m1" + pid + "\"]", Host.asyncMessage("aicommand", open).get(0).getBody());
	}

	@Test
	void opensAFormByNumberAndABillByPk() {
		// Given only the form number, the form is found through menu m1 and opens under that
		// menu's page id.
		Host.runAICommand("openMenu", params("formId", "portal_demobill"), main);
		assertTrue(Host.screen(main).contains("tab portal_demobill [m1" + pid + "]"));

		DynamicObject bill = Store.put("portal_demobill", "name", "B-1");
		// With pkId, the bill opens as a page keyed by the form number plus pid and is loaded with
		// that bill.
		Host.runAICommand("openMenu", params("formId", "portal_demobill", "pkId", bill.getPkValue()), main);
		FormView page = Host.view("portal_demobill" + pid);
		assertEquals("B-1", page.getModel().getValue("name"));
	}

	@Test
	void reloadsAnOpenPageAndRunsAnOperationOnIt() {
		Host.runAICommand("openMenu", params("menuId", "m1", "bizappId", "a1"), main);
		FormView page = Host.view("m1" + pid);
		// The page is found by uiname "Demo"; the extra filter param must end up as a custom param
		// of the reloaded page.
		Host.runAICommand("reload", params("uiname", "Demo", "filter", "open"), main);
		assertEquals("open", page.getFormShowParameter().getCustomParam("filter"));

		Host.setValue(page, "name", "typed");
		// The save operation run on that page must store the value typed into it.
		Host.runAICommand("doOperation", params("uiname", "Demo", "operationKey", "save"), main);
		assertEquals("typed", Store.find("portal_demobill").get(0).getString("name"));

		FormView other = Host.open("pc_main_console");
		// No such page is open under the second console, so reload reports an error there.
		Host.runAICommand("reload", params("uiname", "Demo"), other);
		assertTrue(Host.screen(other).contains("error: 无法找到对应页面"));
	}
}
