/*
 * Drives the bill statistics cards of the home page through the Host harness. portal() seeds a
 * user, an app with bill menus, three card_testbill rows and filter scheme s1, then opens the home
 * page. The helpers walk the add-card wizard to a card's config page and pick the bill from the
 * app menu tree. The tests check the numbers a finished card shows, the messages config pages give
 * on missing input, and the config maps they return. setUp calls portal(), which resets the host
 * first, so each test starts from the same fresh data.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** Bill statistics cards: configured from the add-card wizard, counting or summing card_testbill rows under a filter scheme. */
class BillStatsCardTest {
	/**
	 * The home page opened before each test; config pages and cards open as its children, so
	 * Host.lastChild(home) reaches them.
	 */
	private FormView home;

	@BeforeEach
	void setUp() {
		home = portal();
	}

	/** A cloud with app gl whose folder m1 holds menu m2, opening card_testbill by its form id f2, and menu m3 of a form that is no bill (three bills, one audited; scheme s1: amount over 100), and the home page. */
	static FormView portal() {
		// Resets the host before seeding, so the rows put below make up the data set the cards
		// work on.
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin", "enable", true, "usertype", "1");
		// User 1 is registered in perm_admin and then logged in, so every page below opens as that
		// user.
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", "Finance", "seq", 1);
		Store.put("bos_formmeta", "id", "f1", "number", "app_homepage", "name", "App home", "bizappid", "a1");
		// f2 is the id the tests later expect as formnum and entityid; f3 backs menu m3, which the
		// bill picker leaves out.
		Store.put("bos_formmeta", "id", "f2", "number", "card_testbill", "name", "Test bills", "bizappid", "a1");
		Store.put("bos_formmeta", "id", "f3", "number", "portal_demobill", "name", "Demo", "bizappid", "a1");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", "Ledger", "bizcloud", "c1", "mainformid", "f1", "usertype", "1", "seq", 1);
		// m1 sits directly under app a1 and has no formid, so it is a folder; m2 and m3 are its
		// leaves, ordered by seq.
		Store.put("bos_devportal_appmenu", "id", "m1", "bizappid", "a1", "parentid", "a1", "name", "Bills", "seq", 1);
		Store.put("bos_devportal_appmenu", "id", "m2", "bizappid", "a1", "parentid", "m1", "name", "Test bills", "formid", "f2", "seq", 1);
		Store.put("bos_devportal_appmenu", "id", "m3", "bizappid", "a1", "parentid", "m1", "name", "Demo", "formid", "f3", "seq", 2);
		// Only 1500 and 2500 exceed the scheme's limit of 100, so a count under s1 gives 2 and a
		// sum gives 1500 + 2500 = 4000; only the 1500 row gets status A.
		for (String amount : new String[] { "50", "1500", "2500" }) {
			Store.put("card_testbill", "billno", "B" + amount, "amount", new BigDecimal(amount), "billstatus", "1500".equals(amount) ? "A" : "C");
		}
		// The scheme row is written by SQL on the basedata route. Its FSCHEMENAME becomes the
		// card's default numtitle, and the count test deletes this row to make the scheme vanish.
		DB.execute(DBRoute.basedata, "INSERT INTO T_BAS_FILTERSCHEME (FSCHEMEID, FFORMID, FSCHEMENAME, FISFIXED, FUSERID, FFILTERCONTENT) VALUES (?,?,?,?,?,?)",
				new Object[] { "s1", "f2", "Big ones", "1", 0L, "[{\"field\":\"amount\",\"cp\":\">\",\"value\":100}]" });
		// The home page starts with one workflow card. Bill cards are added to the same scheme
		// later, either by the wizard or, in countCard, by storing a card config directly.
		return HomeCardsTest.home("bos_card_workflow", "{\"cardType\":\"bos_card_workflow\",\"wf_status\":\"1\"}", new LocaleString("zh_CN", "Flow"));
	}

	/** Picks the bill card_testbill from app a1's menu m2 on a card's config page. */
	private static void pickTestBill(FormView config) {
		// Opens the bill picker as a child of the config page; clicking app a1 fills tree_menu1
		// with its menus, which must happen before m2 can be chosen.
		Host.click(config, "formname");
		FormView select = Host.lastChild(config);
		Host.treeNodeClick(select, "tree_cloudappmenu", "a1");
		Host.treeNodeClick(select, "tree_menu1", "m2");
		Host.click(select, "btnok");
	}

	/** Add-card wizard, type 2: the config page of a new bill statistics card. */
	private FormView configPage() {
		Map<String, Object> params = new HashMap<>();
		// The addCard event carries the grid layout; an empty JSON array stands for a grid with no
		// placed cards.
		params.put("layout", "[]");
		Host.itemClick(home, "gridcontainerap", "addCard", params);
		FormView wizard = Host.lastChild(home);
		// One step forward from the wizard's first panel reaches the bill statistics type.
		// baritem_add then opens its config page as a child of the home page, not of the wizard.
		Host.click(wizard, "btn_next");
		Host.click(wizard, "baritem_add");
		return Host.lastChild(home);
	}

	/** The config page with its bill picked from the app menus and scheme chosen. */
	private FormView configure(String radio) {
		FormView config = configPage();
		pickTestBill(config);
		// Choosing the scheme fills numtitle with the scheme name, Big ones, which the sum test
		// checks.
		Host.setValue(config, "filterschema", "s1");
		// Radio value 1 makes a count card and 2 a sum card, as the tests below use them.
		Host.setValue(config, "radiogroupfield", radio);
		Host.setValue(config, "numcolor", "#ff0000");
		return config;
	}

	@Test
	void billPickerListsTheBillMenusOfAnAppAndReturnsOnlyABill() {
		FormView config = configPage();
		Host.click(config, "formname");
		FormView select = Host.lastChild(config);
		Host.treeNodeClick(select, "tree_cloudappmenu", "a1");
		// Only folder Bills with leaf Test bills appears; m3, whose form f3 is no bill, is not
		// listed.
		assertTrue(Host.screen(select).contains("control tree_menu1: {nodes=[Bills[Test bills]]}"), Host.screen(select));
		// Confirming with folder m1 selected gives an error and keeps the picker open. Only leaf
		// m2 is accepted, and it fills formname, formnum and menuid on the config page.
		Host.treeNodeClick(select, "tree_menu1", "m1");
		Host.click(select, "btnok");
		assertTrue(Host.screen(select).contains("error: 请选择明细菜单项！") && !select.closed, Host.screen(select));
		Host.treeNodeClick(select, "tree_menu1", "m2");
		Host.click(select, "btnok");
		assertTrue(select.closed && Host.screen(config).contains("formname=Test bills, formnum=f2, menuid=m2"), Host.screen(config));
	}

	@Test
	void sumCardShowsScaledSumWithUnitAndOpensTheBillListAfterEditing() {
		FormView config = configure("2");
		String screen = Host.screen(config);
		// amount is the only sum field offered, and numtitle defaults to the scheme name.
		assertTrue(screen.contains("formnum=f2") && screen.contains("numtitle=Big ones") && screen.contains("cbo_sumfield: {items=[amount]}"), screen);
		Host.setValue(config, "cbo_sumfield", "amount");
		// Worked value: the two rows over 100 sum to 4000; divided by unit 1000 that is 4, shown
		// with scale 0.0 as 4.0, next to the unit's own label.
		Host.setValue(config, "unit", "1000");
		Host.setValue(config, "scale", "0.0");
		// Finishing adds the card in design mode. editEnd with isSetDefault false, answered Yes,
		// saves the layout. The card is then opened anew and found with HomeCardsTest.card.
		Host.click(config, "btn_finish");
		Map<String, Object> end = new HashMap<>();
		end.put("layout", "[]");
		end.put("isSetDefault", false);
		Host.itemClick(home, "gridcontainerap", "editEnd", end);
		Host.confirm(home, MessageBoxResult.Yes);
		FormView card = HomeCardsTest.card(home, "bos_card_billstats");
		assertEquals("bos_card_billstats", card.param.getFormId());
		// The card fills its number in client callbacks, which must run before the screen shows
		// label_num.
		Host.clientCallBacks(card);
		screen = Host.screen(card);
		assertTrue(screen.contains("label_num: {text=4.0}") && screen.contains("label_unit: {text=千}") && screen.contains("title: {text=Test bills}"), screen);
		// Clicking the number opens the card_testbill list as a tab inside app_homepage, keyed by
		// menu id m2 plus the home page id.
		Host.click(card, "label_num");
		assertTrue(Host.screen(home).contains("tab bos_list [m2" + home.getPageId() + "] in app_homepage"), Host.screen(home));
		assertEquals("card_testbill", ((ListShowParameter) Host.view("m2" + home.getPageId()).param).getBillFormId());
	}

	@Test
	void countCardCountsUnderTheSchemeAndTellsWhenTheSchemeIsGone() {
		// Count mode, read straight from the home page's last child without an editEnd save.
		FormView config = configure("1");
		Host.click(config, "btn_finish");
		FormView card = Host.lastChild(home);
		Host.clientCallBacks(card);
		// Two of the three rows exceed 100 under scheme s1.
		assertTrue(Host.screen(card).contains("label_num: {text=2}"), Host.screen(card));
		// Once the scheme row is removed, a refresh makes the card show a scheme-deleted text in
		// place of the number.
		DB.execute(DBRoute.basedata, "DELETE FROM T_BAS_FILTERSCHEME WHERE FSCHEMEID = ?", new Object[] { "s1" });
		Host.click(card, "refreshcount");
		Host.clientCallBacks(card);
		assertTrue(Host.screen(card).contains("label_num: {text=过滤方案已被删除}"), Host.screen(card));
	}

	@Test
	void configRefusesAMissingBillAndGoesBackToTheWizard() {
		// Opened on its own with no bill picked, finishing is refused and the page stays open.
		FormView config = Host.open("bos_card_billstatsconfig");
		Host.click(config, "btn_finish");
		assertTrue(Host.screen(config).contains("请选择“单据界面”。") && !config.closed, Host.screen(config));
		// btn_pre returns event_rtn_addcard=2 to the caller, naming the wizard step to go back to.
		Host.click(config, "btn_pre");
		assertTrue(Host.screen(config).contains("returned: {event_rtn_addcard=2}"), Host.screen(config));
	}

	@Test
	void olderListConfigReturnsTheBillSchemeAndFilterClass() {
		FormView config = Host.open("bos_card_billstatslistconfig");
		Host.click(config, "btn_finish");
		// The older list config refuses a finish with no input, giving an incomplete-data message.
		assertTrue(Host.screen(config).contains("数据录入不完整！"), Host.screen(config));
		pickTestBill(config);
		// Once the bill is picked, the scheme list holds s1 plus a new_schema entry.
		assertTrue(Host.screen(config).contains("filterschema: {items=[s1, new_schema]}"), Host.screen(config));
		Host.setValue(config, "filterschema", "s1");
		Host.setValue(config, "numcolor", "#00ff00");
		Host.setValue(config, "filterclass", "kd.bos.portal.plugin.MyCustomFilter");
		Host.click(config, "btn_finish");
		String returned = Host.screen(config);
		// The returned map names the bill by form id f2 as entityid and carries the typed filter
		// class and the menu id.
		assertTrue(returned.contains("cardType=bos_card_billstats_list") && returned.contains("entityid=f2") && returned.contains("numtitle=Big ones")
				&& returned.contains("filterclass=kd.bos.portal.plugin.MyCustomFilter") && returned.contains("menuid=m2"), returned);
	}

	@Test
	void multiItemCardAddsCountsAndDeletesItemsInDesignMode() {
		// Two steps forward reach the list-card type, which opens the card itself rather than a
		// config page; items are then added from inside the card.
		Map<String, Object> params = new HashMap<>();
		params.put("layout", "[]");
		Host.itemClick(home, "gridcontainerap", "addCard", params);
		FormView wizard = Host.lastChild(home);
		Host.click(wizard, "btn_next");
		Host.click(wizard, "btn_next");
		Host.click(wizard, "baritem_add");
		FormView card = Host.lastChild(home);
		assertEquals("bos_card_billstats_list", card.param.getFormId());
		// addbtn opens the item config as a child of the card. Finishing adds panel dflexpanel1,
		// labelled with the scheme name and showing the count 2 in the chosen colour.
		Host.click(card, "addbtn");
		FormView config = Host.lastChild(card);
		pickTestBill(config);
		Host.setValue(config, "filterschema", "s1");
		Host.setValue(config, "numcolor", "#ff0000");
		Host.click(config, "btn_finish");
		Host.clientCallBacks(card);
		String screen = Host.screen(card);
		assertTrue(screen.contains("key=dflexpanel1") && screen.contains("key=dlabel1, name=Big ones") && screen.contains("iconap1: {caption=2, fs=60, fc=#ff0000}"), screen);
		// Deleting item 1 removes its panel and drops card_testbill from the config kept in the
		// page cache.
		Host.click(card, "icon_del1");
		assertTrue(!Host.screen(card).contains("key=dflexpanel1") && !home.pageCache.get("cache_allCardConfig").contains("card_testbill"), Host.screen(card));
	}

	/** The home page with a count card of card_testbill under scheme s1 and the filter class. */
	private static String countCard(String filterClass) {
		// Stores card 79 straight into the scheme portal() created, bypassing the wizard. The JSON
		// sets count mode, scheme s1 and the given filter class, and gives numtitle in the
		// bracketed locale form the card shows as Audited.
		Store.put("bos_mainpagecardconfig", "cardid", 79L, "cardtype", "bos_card_billstats", "mainpagelayout", Store.find("portal_scheme").get(0).getPkValue(),
				"config", "{\"cardType\":\"bos_card_billstats\",\"entityid\":\"card_testbill\",\"filterschema\":\"s1\",\"datatype\":\"count\","
						+ "\"filterclass\":\"" + filterClass + "\",\"numtitle\":\"[zh_CN=Audited]\",\"numcolor\":\"#000000\"}",
				"cardtitle", new LocaleString("zh_CN", "Bills"));
		// A new home page is opened so that the card is built from this stored config.
		FormView card = HomeCardsTest.card(Host.open("pc_main_console"), "bos_card_billstats");
		Host.clientCallBacks(card);
		return Host.screen(card);
	}

	@Test
	void customFilterClassNarrowsTheCount() {
		// MyCustomFilter2 narrows the scheme's two rows to one.
		String screen = countCard("kd.bos.portal.plugin.MyCustomFilter2");
		assertTrue(screen.contains("label_num: {text=1}") && screen.contains("label_fieldname: {text=Audited}") && screen.contains("title: {text=Bills}"), screen);
	}

	@Test
	void aReplacingFilterClassCountsUnderItsOwnFilterBuiltOnTheScheme() {
		// Adds a row of amount 10, which the scheme's amount limit alone would not count, before
		// the card opens.
		Store.put("card_testbill", "billno", "B10", "amount", new BigDecimal("10"), "billstatus", "A");
		String screen = countCard("kd.bos.portal.plugin.MyCustomFilter");
		// Worked value: the scheme alone gives 2, yet the card shows 3 of the four rows, so the
		// class's filter decides the count.
		assertTrue(screen.contains("label_num: {text=3}"), screen);
	}
}
