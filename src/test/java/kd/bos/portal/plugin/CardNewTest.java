/*
 * Tests the card wizard bos_cardnew and the number statistics card. setUp stores app app1 and
 * three cards: card1 is a custom card, card2 a link card with no config page and card3 a link card
 * whose config page is bos_billselect. The wizard moves through its steps in a fixed order: click
 * a card type image, then btnnext1 to list cards, pick one, then btnnext2 to preview, set a title,
 * then btnnext3 to the config page, then publish or finish. preview and toStepFour replay those
 * steps, and tests check tips, bos_card_personalcard rows and the map the wizard returns.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class CardNewTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("bos_devportal_bizapp", "id", "app1", "number", "bos_app", "name", new LocaleString("Base"));
		card("card1", "CustomCard", "bos_card_custom", "");
		card("card2", "LinkCard", "card_contracttrend", "");
		card("card3", "LinkCard", "card_contracttrend", "bos_billselect");
	}

	/**
	 * Stores a bos_devp_entity row whose number is its id and whose title is "<id> title", all in
	 * app1 with an empty cardconfig "{}"; an empty configPage leaves configpagenumber blank.
	 */
	private static void card(String id, String type, String formId, String configPage) {
		Store.put("bos_devp_entity", "id", id, "number", id, "name", new LocaleString(id + " title"), "type", type,
				"formid", formId, "appid", "app1", "label", "L", "isshowtitlearea", "1", "titleimg", "img/" + id + ".png",
				"widgetnumber", "", "configpagenumber", configPage, "cardconfig", "{}", "entityid", "");
	}

	/** A number statistics card over card_testbill (three bills, one audited; scheme s1: amount over 100). */
	private static void numberCard(String id, String config) {
		// The card is stored first, then read back so its cardconfig can be replaced by the given
		// JSON and saved again.
		card(id, "ListStatisticsCard", "bos_card_numberstatistics", "");
		DynamicObject card = Store.get("bos_devp_entity", id);
		card.set("cardconfig", config);
		Store.save(card);
		// Amounts 50, 1500 and 2500 give bills B50, B1500 and B2500; only B1500 gets billstatus A,
		// the other two C.
		for (String amount : new String[] { "50", "1500", "2500" }) {
			Store.put("card_testbill", "billno", "B" + amount, "amount", new java.math.BigDecimal(amount), "billstatus", "1500".equals(amount) ? "A" : "C");
		}
		// Scheme s1 goes straight into T_BAS_FILTERSCHEME as a fixed scheme of user 0, and its
		// filter content is the condition amount > 100.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "INSERT INTO T_BAS_FILTERSCHEME (FSCHEMEID, FFORMID, FSCHEMENAME, FISFIXED, FUSERID, FFILTERCONTENT) VALUES (?,?,?,?,?,?)",
				new Object[] { "s1", "card_testbill", "Big ones", "1", 0L, "[{\"field\":\"amount\",\"cp\":\">\",\"value\":100}]" });
	}

	/** Steps one and two: the card of a type, shown in the wizard's preview. */
	private static FormView preview(FormView view, String cardType, String cardId) {
		// The clicks must come in this order, because the card list is a child view only after
		// btnnext1 and the preview is the last child only after btnnext2.
		Host.click(view, cardType);
		Host.click(view, "btnnext1");
		Host.selectRows(Host.lastChild(view), cardId);
		Host.click(view, "btnnext2");
		return Host.lastChild(view);
	}

	@Test
	void numberCardPreviewCountsTheBillsOfItsScheme() {
		numberCard("card4", "{\"entity\":\"card_testbill\",\"searchschema\":\"s1\",\"schemaname\":\"Big ones\"}");
		FormView card = preview(Host.open("bos_cardnew"), "imageap2", "card4");
		String screen = Host.screen(card);
		// Scheme s1 keeps amounts over 100, so 1500 and 2500 pass and 50 does not, which gives a
		// count of 2.
		assertTrue(screen.contains("control statisticnum: {text=2}") && screen.contains("control searchschema: {text=Big ones}"), screen);
	}

	@Test
	void personalNumberCardCountsWithItsFilterClassAndOpensTheBillList() {
		Store.put("perm_admin", "user", 1L);
		// With MyCustomFilter2 as filter class the same scheme counts 1 bill below instead of 2.
		numberCard("card5", "{\"entity\":\"card_testbill\",\"searchschema\":\"s1\",\"schemaname\":\"Audited\",\"filterclass\":\"kd.bos.portal.plugin.MyCustomFilter2\"}");
		FormView wizard = Host.open("bos_cardnew");
		preview(wizard, "imageap2", "card5");
		Host.setValue(wizard, "title", "Audited bills");
		Host.click(wizard, "btnfinish");
		FormView main = Host.open("pc_main_console");
		// the home page's card runtime shows the personal card in its grid
		kd.bos.form.FormShowParameter p = kd.bos.form.FormShowParameter.createFormShowParameter(Map.of("formId", "bos_card_numberstatistics", "cardid", ((Map<?, ?>) wizard.returnData).get("cardid")));
		p.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
		main.showForm(p);
		FormView card = Host.lastChild(main);
		assertTrue(Host.screen(card).contains("control statisticnum: {text=1}"), Host.screen(card));
		// Clicking the number opens a bos_list tab keyed s1 plus the console's page id, with
		// card_testbill as its bill form.
		Host.click(card, "statisticnum");
		assertTrue(Host.screen(main).contains("tab bos_list [s1" + main.getPageId() + "] in bos_devportal_apphome"), Host.screen(main));
		assertEquals("card_testbill", ((ListShowParameter) Host.view("s1" + main.getPageId()).param).getBillFormId());
	}

	@Test
	void numberCardWithAMissingSchemeShowsItsError() {
		// No scheme "gone" exists, so the count shows ERR and a tip follows once content is
		// clicked.
		numberCard("card6", "{\"entity\":\"card_testbill\",\"searchschema\":\"gone\",\"schemaname\":\"Gone\"}");
		FormView card = Host.open("bos_card_numberstatistics", Map.of("cardid", "card6"));
		Host.click(card, "content");
		String screen = Host.screen(card);
		assertTrue(screen.contains("control statisticnum: {text=ERR}") && screen.contains("tip: 不存在查询方案!"), screen);
	}

	/** Steps one to three: the card type, the card of that type, then the card's title. */
	private static FormView toStepFour(String cardType, String cardId) {
		// Same steps as preview, plus the title "My card" and btnnext3; it returns the wizard, not
		// the preview.
		FormView view = Host.open("bos_cardnew");
		Host.click(view, cardType);
		Host.click(view, "btnnext1");
		Host.selectRows(Host.lastChild(view), cardId);
		Host.click(view, "btnnext2");
		Host.setValue(view, "title", "My card");
		Host.click(view, "btnnext3");
		return view;
	}

	@Test
	void customCardIsConfiguredAndPublished() {
		FormView view = toStepFour("imageap5", "card1");
		FormView config = Host.lastChild(view);
		// For a custom card the fourth step opens bos_card_custom_config and shows flexpanelap4.
		assertEquals("bos_card_custom_config", config.param.getFormId());
		assertTrue(Host.screen(view).contains("shown: flexpanelap4"), Host.screen(view));
		Host.setValue(config, "cardformnum", "bos_user");
		Host.setValue(config, "cardformname", "Users");
		// Publish reads the config page's fields into the personal card's cardconfig JSON, here
		// cardformnum bos_user.
		Host.click(view, "btnpublish");

		List<DynamicObject> cards = Store.find("bos_card_personalcard");
		assertEquals(1, cards.size());
		DynamicObject card = cards.get(0);
		assertEquals("My card", card.getString("name"));
		assertEquals("bos_user", JSONObject.parseObject(card.getString("cardconfig")).getString("cardformnum"));
		// The personal card id is the card id, "&" and the new cardkey, for example "card1&" plus
		// that key; the config page's cardid param and the wizard's return data both carry it.
		assertEquals(config.param.getCustomParam("cardid"), "card1&" + card.getString("cardkey"));
		assertTrue(view.closed);
		assertEquals("card1&" + card.getString("cardkey"), ((Map<?, ?>) view.returnData).get("cardid"));
	}

	@Test
	void eachStepNeedsItsChoice() {
		FormView view = Host.open("bos_cardnew");
		// Without a card type chosen, btnnext1 stops with a tip.
		Host.click(view, "btnnext1");
		assertTrue(Host.screen(view).contains("tip: 请选择一个卡片类型！"), Host.screen(view));
		// On tab tabpageap1 the first step needs an app chosen from the child list.
		Host.selectTab(view, "tabap", "tabpageap1");
		Host.click(view, "btnnext1");
		assertTrue(Host.screen(view).contains("tip: 请选择一个应用！"), Host.screen(view));
		Host.selectRows(Host.lastChild(view), "app1");
		Host.click(view, "btnnext1");
		String cards = Host.screen(Host.lastChild(view));
		assertTrue(cards.contains("card1") && cards.contains("card3"), cards);
		// btnnext2 with no card picked stops with a tip.
		Host.click(view, "btnnext2");
		assertTrue(Host.screen(view).contains("tip: 请选择一个卡片！"), Host.screen(view));
	}

	@Test
	void cardWithoutConfigPageStopsAtStepThree() {
		// card2 has no config page, so step four shows a message and never shows flexpanelap4.
		FormView view = toStepFour("imageap", "card2");
		assertTrue(Host.screen(view).contains("message: 此卡片没有参数配置页面！"), Host.screen(view));
		assertFalse(Host.screen(view).contains("shown: flexpanelap4"), Host.screen(view));
	}

	@Test
	void configPageWithoutCardConfigCannotPublish() {
		// card3 opens bos_billselect as its config page; that page gives no card config, so
		// publish shows a tip and saves no personal card.
		FormView view = toStepFour("imageap", "card3");
		assertEquals("bos_billselect", Host.lastChild(view).param.getFormId());
		Host.click(view, "btnpublish");
		assertTrue(Host.screen(view).contains("tip: 卡片参数配置信息读取失败！"), Host.screen(view));
		assertTrue(Store.find("bos_card_personalcard").isEmpty());
	}

	@Test
	void finishSavesAPersonalCardOnlyWhenSomethingChanged() {
		FormView view = toStepFour("imageap5", "card1");
		// Keeping the stored title "card1 title" with nothing else changed makes finish return
		// isnewpersonalcard false and save no row.
		Host.setValue(view, "title", "card1 title");
		Host.click(view, "btnfinish");
		assertEquals(false, ((Map<?, ?>) view.returnData).get("isnewpersonalcard"));
		assertTrue(Store.find("bos_card_personalcard").isEmpty());

		view = toStepFour("imageap5", "card1");
		Host.setValue(view, "title", "card1 title");
		// A new title image picked here counts as a change, so finish saves a personal card with
		// that image and card1's config "{}".
		Host.click(view, "titleimg");
		FormView picker = Host.lastChild(view);
		// The picker's value reaches the wizard only once the picker is closed after
		// returnDataToParent.
		picker.returnDataToParent(Map.of("value", "img/new.png"));
		Host.close(picker);
		Host.click(view, "btnfinish");
		assertEquals(true, ((Map<?, ?>) view.returnData).get("isnewpersonalcard"));
		DynamicObject card = Store.find("bos_card_personalcard").get(0);
		assertEquals("img/new.png", card.getString("titleimg"));
		assertEquals("{}", card.getString("cardconfig"));
	}
}
