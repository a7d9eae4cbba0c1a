/*
 * Tests the cards of the pc_main_console grid through the Host harness and an in-memory Store.
 * home() saves an all-staff scheme whose layout and card config share card id 77, then opens the
 * page. card() and designCard() reach the card views the page opens, and wftaskApp() adds the app
 * that card clicks navigate to. The tests walk the add-card wizard's panels, edit and validate
 * card titles, and check the counts and navigation of the workflow, custom and message-centre
 * cards. setUp resets the host and logs in user 1, so each test builds its own home page.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.form.FormView;

/** Cards of the home-page grid (pc_main_console): the add-card wizard, card titles and the workflow card. */
class HomeCardsTest {
	@BeforeEach
	void setUp() {
		// Reset first, so each test sees only the rows it stores itself.
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin", "enable", true);
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
	}

	/** The home page with one card of the given config in the all-staff scheme. */
	static FormView home(String cardType, String config, LocaleString title) {
		// The layout puts card 77 at x 0, y 0 with width 4. The card config below uses the same id
		// 77, which links the layout item to its config, and its mainpagelayout points to this
		// scheme's key.
		DynamicObject s = Store.put("portal_scheme", "number", "all", "name", "all", "schemetype", "1", "pagetype", "main", "enable", "1",
				"isedit", "1", "ismultiorg", "1", "creator", 1L, "layout", String.format(HomeGridTest.LAYOUT, 77));
		Store.put("bos_mainpagecardconfig", "cardid", 77L, "cardtype", cardType, "mainpagelayout", s.getPkValue(), "config", config,
				"cardtitle", title);
		return Host.open("pc_main_console");
	}

	/** The last form of that id the home page opened (cards open in the order of the grid's config). */
	static FormView card(FormView home, String formId) {
		// Scans all children and keeps the last match, so a card reopened after a save is found
		// rather than its earlier view; returns null when no child has that form id.
		FormView found = null;
		for (FormView c : home.children) {
			found = c.param.getFormId().equals(formId) ? c : found;
		}
		return found;
	}

	/** The workflow task app (message centre) the cards open. */
	static void wftaskApp() {
		// Without this app, a click on a card's number shows a failure message, which the workflow
		// and message-centre tests check before calling this.
		Store.put("bos_devportal_bizcloud", "id", "c9", "number", "wf", "name", "Workflow", "seq", 9);
		Store.put("bos_formmeta", "id", "f9", "number", "app_homepage", "name", "App home", "bizappid", "w1");
		Store.put("bos_devportal_bizapp", "id", "w1", "number", "wftask", "name", "Tasks", "bizcloud", "c9", "mainformid", "f9", "usertype", "1", "seq", 9);
	}

	/** The card in design mode (the grid reopens its cards then). */
	static FormView designCard(FormView home) {
		// Design mode reopens the cards, so the newest child is the card in its design form; with
		// one card on the page, that is the card.
		Host.itemClick(home, "floatmenu", "adjustlayout");
		return Host.lastChild(home);
	}

	@Test
	void addCardWizardCyclesTypesAddsAndComesBackFromAConfigForm() {
		FormView home = home("bos_card_workflow", "{\"cardType\":\"bos_card_workflow\",\"wf_status\":\"1\"}", new LocaleString("zh_CN", "Flow"));
		Map<String, Object> params = new HashMap<>();
		params.put("layout", "[]");
		// The wizard opens on panel fp1. btn_prev from there wraps to fp8, and btn_next from fp8
		// wraps back to fp1.
		Host.itemClick(home, "gridcontainerap", "addCard", params);
		FormView wizard = Host.lastChild(home);
		assertTrue(Host.screen(wizard).contains("shown: fp1\n"), Host.screen(wizard));
		Host.click(wizard, "btn_prev");
		assertTrue(Host.screen(wizard).contains("shown: fp8\n") && Host.screen(wizard).contains("hidden: fp1\n"), Host.screen(wizard));
		// Prev, next, prev from fp8 lands on fp7, the template-card panel.
		Host.click(wizard, "btn_prev");
		Host.click(wizard, "btn_next");
		Host.click(wizard, "btn_prev");
		assertTrue(Host.screen(wizard).contains("shown: fp7\n") && Host.screen(wizard).contains("通过继承卡片模板"), Host.screen(wizard));
		Host.click(wizard, "baritem_add");
		// Adding from fp7 returns cardType bos_card_custom_config to the caller and opens that
		// config form as a child of home.
		assertTrue(Host.screen(wizard).contains("returned: {cardType=bos_card_custom_config}"), Host.screen(wizard));
		FormView config = Host.lastChild(home);
		assertEquals("bos_card_custom_config", config.param.getFormId());
		// Going back from the config page opens a new wizard on the panel it came from, fp7, with
		// fp1 hidden.
		Host.click(config, "btn_pre");
		FormView again = Host.lastChild(home);
		assertEquals("bos_card_addnew", again.param.getFormId());
		assertTrue(Host.screen(again).contains("shown: fp7\n") && Host.screen(again).contains("hidden: fp1\n"), Host.screen(again));
		Host.click(again, "btn_next");
		assertTrue(Host.screen(again).contains("shown: fp8\n"), Host.screen(again));
		Host.click(again, "btn_next");
		assertTrue(Host.screen(again).contains("shown: fp1\n"), Host.screen(again));
	}

	@Test
	void cardTitleIsEditedInDesignModeAndEmptyOrForbiddenTitlesAreRefused() {
		FormView home = home("bos_card_workflow", "{\"cardType\":\"bos_card_workflow\",\"wf_status\":\"1\",\"wf_status_name\":\"todo\"}",
				new LocaleString("zh_CN", "Flow"));
		FormView card = designCard(home);
		assertTrue(Host.screen(card).contains("control title: {text=Flow}") && Host.screen(card).contains("shown: vectorap"), Host.screen(card));
		Host.click(card, "vectorap");
		FormView caption = Host.lastChild(card);
		assertEquals("bos_card_modifycaption", caption.param.getFormId());
		// An empty language map is refused as an empty title, and A & B is refused for its special
		// character; each refusal keeps the dialog open.
		Host.setValue(caption, "groupname", new HashMap<>());
		Host.click(caption, "btnok");
		assertTrue(Host.screen(caption).contains("error: 卡片标题不能为空！") && !caption.closed, Host.screen(caption));
		Host.setValue(caption, "groupname", "A & B");
		Host.click(caption, "btnok");
		assertTrue(Host.screen(caption).contains("error: 卡片标题不能包含特殊字符！") && !caption.closed, Host.screen(caption));
		Host.setValue(caption, "groupname", "My flows");
		Host.click(caption, "btnok");
		// A valid title updates the card label and the page-cached config, where it is stored as a
		// locale string in bracketed form.
		assertTrue(Host.screen(card).contains("control title: {text=My flows}"), Host.screen(card));
		assertTrue(home.pageCache.get("cache_allCardConfig").contains("[zh_CN=My flows]"), home.pageCache.toString());
	}

	@Test
	void emptyTitleInEveryLanguageIsEmpty() {
		FormView caption = Host.open("bos_card_modifycaption");
		Map<String, String> blank = new HashMap<>();
		// Blank text in every language still counts as an empty title.
		blank.put("zh_CN", "");
		blank.put("en_US", "");
		Host.setValue(caption, "groupname", blank);
		Host.click(caption, "btnok");
		assertTrue(Host.screen(caption).contains("error: 卡片标题不能为空！") && !caption.closed, Host.screen(caption));
	}

	@Test
	void workflowCardCountsTheConfiguredTasksAndOpensTheTaskApp() {
		// Three tasks: t1 open for user 1, t2 already handled, and t3 belonging to user 2 but
		// started by user 1.
		Store.put("wf_task", "user", 1L, "title", "t1");
		Store.put("wf_task", "user", 1L, "title", "t2", "handled", true);
		Store.put("wf_task", "user", 2L, "starter", 1L, "title", "t3");
		FormView home = home("bos_card_workflow", "{\"cardType\":\"bos_card_workflow\",\"wf_status\":\"1\"}", new LocaleString("zh_CN", "Flow"));
		// The workflow config is opened by hand with the grid plugin's CallBack_showAddCardForm
		// close callback, so that closing it adds the card to the home page.
		kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
		p.setFormId("bos_card_workflowconfig");
		p.setCloseCallBack(new kd.bos.form.CloseCallBack(GridContainerPlugin.class.getName(), "CallBack_showAddCardForm"));
		home.showForm(p);
		FormView config = Host.lastChild(home);
		// Choosing status node 3 makes the card count 1 of the three tasks and label itself with
		// that status.
		Host.treeNodeClick(config, "tree_wf_status", "3");
		Host.click(config, "btn_ok");
		FormView card = Host.lastChild(home);
		assertEquals("bos_card_workflow", card.param.getFormId());
		String screen = Host.screen(card);
		assertTrue(screen.contains("label_wf_status: {text=在办申请}") && screen.contains("label_num: {text=1}"), screen);
		// The click fails with a message until the wftask app exists; after that it opens
		// app_homepage as a tab keyed by wftask plus the home page id.
		Host.click(card, "label_num");
		assertTrue(Host.screen(card).contains("跳转失败"), Host.screen(card));
		wftaskApp();
		Host.click(card, "label_num");
		assertTrue(Host.screen(home).contains("tab app_homepage [wftask" + home.getPageId() + "] in pc_main_console"), Host.screen(home));
	}

	@Test
	void customCardShowsTheTemplateFormPickedFromTheList() {
		// Two forms share an inheritpath prefix and are listed as templates; bos_user, with
		// another prefix, is not listed, so the list shows 2 rows.
		Store.put("bos_formmeta", "id", "card_expensepie", "number", "card_expensepie", "name", "Expense ring", "inheritpath", "/910EZ6ZX680/a", "type", "0");
		Store.put("bos_formmeta", "id", "card_creditranking", "number", "card_creditranking", "name", "Credit", "inheritpath", "/910EZ6ZX680/b", "type", "0");
		Store.put("bos_formmeta", "id", "bos_user", "number", "bos_user", "name", "User", "inheritpath", "/0001/c", "type", "0");
		FormView home = home("bos_card_workflow", "{\"cardType\":\"bos_card_workflow\",\"wf_status\":\"1\"}", new LocaleString("zh_CN", "Flow"));
		Map<String, Object> params = new HashMap<>();
		params.put("layout", "[]");
		Host.itemClick(home, "gridcontainerap", "addCard", params);
		FormView wizard = Host.lastChild(home);
		Host.click(wizard, "btn_prev");
		Host.click(wizard, "btn_prev");
		Host.click(wizard, "baritem_add");
		FormView config = Host.lastChild(home);
		Host.click(config, "cardformname");
		FormView list = Host.lastChild(config);
		assertTrue(Host.screen(list).contains("(2 rows)") && !Host.screen(list).contains("bos_user"), Host.screen(list));
		// The search narrows the list before card_expensepie is selected; btn_ok hands it back to
		// the config page.
		Host.search(list, "searchap", "expense");
		Host.selectRows(list, "card_expensepie");
		Host.click(list, "btn_ok");
		Host.setValue(config, "cardtitle", "Expenses");
		// The card then opens under that template's form id and shows its chart data.
		Host.click(config, "btn_ok");
		FormView card = Host.lastChild(home);
		assertEquals("card_expensepie", card.param.getFormId());
		assertTrue(Host.screen(card).contains("'报表总额' {data=[差旅=400, 办公用品=1000, 其他=600]"), Host.screen(card));
	}

	@Test
	void messageCentreCardCountsKindsReordersDeletesAndOpensTheCentre() {
		Store.put("wf_task", "user", 1L, "title", "t1");
		Store.put("wf_task", "user", 1L, "title", "t2");
		Store.put("wf_msg_message", "user", 1L, "title", "m1");
		// Config keys 1 and 2 set the order of the kinds: toHandle first, with a colour, then
		// unRead.
		FormView home = home("bos_card_msgcenter", "{\"cardType\":\"bos_card_msgcenter\",\"config\":{\"1\":{\"nodeId\":\"toHandle\",\"nodeColor\":\"#FB2323\"},"
				+ "\"2\":{\"nodeId\":\"unRead\"}}}", new LocaleString("zh_CN", "Messages"));
		FormView card = designCard(home);
		String screen = Host.screen(card);
		// toHandle counts the two tasks and unRead the one message. Each kind's controls are keyed
		// by position and node id, as in iconap1#toHandle.
		assertTrue(screen.contains("key=iconap1#toHandle, name=2") && screen.contains("key=label2#unRead, name=未读消息") && screen.contains("key=iconap2#unRead, name=1"), screen);
		// A drop event on the panel container, with panel keys prefixed by card id 77, reorders
		// the cached config so that unRead comes before toHandle.
		Host.customEvent(card, "msgcentercard_panel", "drop", "[\"77#dflexpanel1\",\"77#dflexpanel2\"]");
		String config = home.pageCache.get("cache_allCardConfig");
		assertTrue(config.indexOf("unRead") < config.indexOf("toHandle"), config);
		// After the reorder, position 2 holds toHandle, so deleting icon 2 removes it from both
		// the card and the cached config.
		Host.click(card, "icon_del2");
		assertTrue(!Host.screen(card).contains("key=77#dflexpanel2") && !home.pageCache.get("cache_allCardConfig").contains("toHandle"), Host.screen(card));
		Map<String, Object> end = new HashMap<>();
		end.put("layout", "[]");
		end.put("isSetDefault", false);
		// Saving reopens the card outside design mode. No delete icons remain, and position 1 now
		// holds unRead with count 1.
		Host.itemClick(home, "gridcontainerap", "editEnd", end);
		Host.confirm(home, kd.bos.form.MessageBoxResult.Yes);
		card = card(home, "bos_card_msgcenter");
		assertTrue(Host.screen(card).contains("name=1") && !Host.screen(card).contains("icon_del"), Host.screen(card));
		Host.click(card, "iconap1#unRead");
		assertTrue(Host.screen(card).contains("跳转失败"), Host.screen(card));
		wftaskApp();
		Host.click(card, "iconap1#unRead");
		assertTrue(Host.screen(home).contains("tab app_homepage [wftask" + home.getPageId() + "] in pc_main_console"), Host.screen(home));
	}

	@Test
	void messageCentreConfigPicksKindsAndColoursForTheCard() {
		Store.put("wf_msg_message", "user", 1L, "title", "m1");
		FormView home = home("bos_card_msgcenter", "{\"cardType\":\"bos_card_msgcenter\",\"config\":{\"1\":{\"nodeId\":\"toHandle\"}}}",
				new LocaleString("zh_CN", "Messages"));
		FormView card = designCard(home);
		// btn_add opens the kind picker as a child of the card, with the kind already on the card
		// checked.
		Host.click(card, "btn_add");
		FormView config = Host.lastChild(card);
		assertEquals("bos_card_msgcenterconfig", config.param.getFormId());
		String screen = Host.screen(config);
		assertTrue(screen.contains("id=check_msg_unread, name=未读消息") && screen.contains("numlabelap: {text=1}") && screen.contains("check_msg_tohandle=true"), screen);
		// Checking unread raises the selected-kind count from 1 to 2. Its colour is carried onto
		// the icon the card adds at position 2.
		Host.setValue(config, "check_msg_unread", true);
		Host.setValue(config, "co_msg_unread", "#FB2323");
		assertTrue(Host.screen(config).contains("numlabelap: {text=2}"), Host.screen(config));
		Host.click(config, "button_ok");
		screen = Host.screen(card);
		assertTrue(screen.contains("key=iconap2#unRead, name=1, fontsize=60, grow=0, forecolor=#FB2323"), screen);
	}
}
