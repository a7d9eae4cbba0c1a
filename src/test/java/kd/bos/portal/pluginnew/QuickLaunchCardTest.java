/*
 * Tests drive the quick launch card through the simulated Host and check the text that Host.screen
 * renders. setUp opens the shared portal fixture, enters layout editing and adds a quick launch
 * card, kept in card. The tests then open the card's config dialog to pick a menu from the app
 * tree or enter a link. The last test stores a saved card config with menus from two apps instead,
 * and checks what an admin and a user allowed into only one app each see.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

/** The quick launch card: menus picked from the cloud/app tree or links, shown when permitted and opened. */
class QuickLaunchCardTest {
	/**
	 * home is the portal console and card is the quick launch card that setUp adds to it, rebuilt
	 * before each test.
	 */
	private FormView home;
	private FormView card;

	@BeforeEach
	void setUp() {
		// The tests rely on this fixture providing app a1 with menu m2 named Test bills.
		home = BillStatsCardTest.portal();
		Map<String, Object> params = new HashMap<>();
		params.put("layout", "[]");
		Host.itemClick(home, "gridcontainerap", "addCard", params);
		// addCard opens a picker as the newest child of home, and baritem_add there adds a card,
		// so the next newest child is the new card, as the formId check confirms.
		Host.click(Host.lastChild(home), "baritem_add");
		card = Host.lastChild(home);
		assertEquals("bos_card_quicklaunch", card.param.getFormId());
	}

	/**
	 * Leaves edit mode with an empty layout, not saved as default, and answers Yes to the prompt,
	 * then returns the card as rendered for use, where its delete icons are gone.
	 */
	private FormView finishEditing() {
		Map<String, Object> end = new HashMap<>();
		end.put("layout", "[]");
		end.put("isSetDefault", false);
		Host.itemClick(home, "gridcontainerap", "editEnd", end);
		Host.confirm(home, MessageBoxResult.Yes);
		return HomeCardsTest.card(home, "bos_card_quicklaunch");
	}

	@Test
	void menusChosenFromTheTreeAreShownAndOpened() {
		Host.click(card, "addbtn");
		FormView config = Host.lastChild(card);
		// Selecting app node a1 lists its menus with keys built from the menu id, for example
		// labelapm2 for m2.
		Host.treeNodeClick(config, "tree_cloudappmenu", "a1");
		assertTrue(Host.screen(config).contains("key=labelapm2, name=Test bills"), Host.screen(config));
		Host.click(config, "vectorapm2");
		// The counter shows how many menus are selected, here 1 after picking m2.
		assertTrue(Host.screen(config).contains("label_count: {text=1}"), Host.screen(config));
		Host.click(config, "btnok");
		assertTrue(Host.screen(card).contains("key=iconap1, name=Test bills"), Host.screen(card));
		FormView shown = finishEditing();
		assertTrue(Host.screen(shown).contains("key=iconap1, name=Test bills") && !Host.screen(shown).contains("icon_del1"), Host.screen(shown));
		Host.click(shown, "iconap1");
		// The opened tab's page id joins menu id m2 with the home page id.
		assertTrue(Host.screen(home).contains("tab card_testbill [m2" + home.getPageId() + "] in app_homepage"), Host.screen(home));
	}

	@Test
	void linksNeedAValidUrlAndATitle() {
		Host.click(card, "addbtn");
		FormView config = Host.lastChild(card);
		((kd.bos.ext.form.control.Listbox) config.getControl("listboxap")).fireListboxClick("link");
		Host.click(config, "btnok");
		// The dialog checks in order: empty url, malformed url, missing http or https scheme, and
		// only then a missing title.
		assertTrue(Host.screen(config).contains("“网址”不能为空。"), Host.screen(config));
		Host.setValue(config, "url", "localhost");
		Host.click(config, "btnok");
		assertTrue(Host.screen(config).contains("“网址”不合法，请重新输入。"), Host.screen(config));
		Host.setValue(config, "url", "www.example.org");
		Host.click(config, "btnok");
		assertTrue(Host.screen(config).contains("必须以http://或  https:// 开头"), Host.screen(config));
		Host.setValue(config, "url", "https://www.example.org");
		Host.click(config, "btnok");
		// The dialog stays open while any check fails.
		assertTrue(Host.screen(config).contains("“标题”不能为空。") && !config.closed, Host.screen(config));
		Host.setValue(config, "title", "Example");
		Host.click(config, "btnok");
		assertTrue(config.closed && Host.screen(card).contains("name=Example"), Host.screen(card));
	}

	@Test
	void aLinkTitledOnlyInAnotherLanguageIsStillAdded() {
		// The user works in English while the title below is given only in zh_CN, yet the link is
		// still added as iconap1.
		Host.login(1L, "100", "tenant", Lang.en_US);
		Host.click(card, "addbtn");
		FormView config = Host.lastChild(card);
		((kd.bos.ext.form.control.Listbox) config.getControl("listboxap")).fireListboxClick("link");
		Host.setValue(config, "url", "https://www.example.org");
		Host.setValue(config, "title", new LocaleString("zh_CN", "Beispiel"));
		Host.click(config, "btnok");
		assertTrue(config.closed && Host.screen(card).contains("key=iconap1"), Host.screen(card));
	}

	@Test
	void menusOfAppsTheUserMayNotUseAreNotShown() {
		// App a2 with menu m3 is added beside the fixture's a1 and m2.
		Store.put("bos_devportal_bizapp", "id", "a2", "number", "ap", "name", "Payables", "bizcloud", "c1", "mainformid", "f1", "usertype", "1", "seq", 2);
		Store.put("bos_devportal_appmenu", "id", "m3", "bizappid", "a2", "parentid", "a2", "name", "Payments", "formid", "card_testbill", "seq", 1);
		// The saved config holds two entries, keyed 1 and 2, one per app and menu.
		Store.put("bos_mainpagecardconfig", "cardid", 78L, "cardtype", "bos_card_quicklaunch", "mainpagelayout", Store.find("portal_scheme").get(0).getPkValue(),
				"config", "{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"1\":{\"cache_sel_appId\":\"a1\",\"cache_sel_menuId\":\"m2\","
						+ "\"launchType\":\"launchType_menu\"},\"2\":{\"cache_sel_appId\":\"a2\",\"cache_sel_menuId\":\"m3\",\"launchType\":\"launchType_menu\"}}}",
				"cardtitle", new kd.bos.dataentity.entity.LocaleString("zh_CN", "Go"));
		FormView forAdmin = HomeCardsTest.card(Host.open("pc_main_console"), "bos_card_quicklaunch");
		// The default login sees both menus.
		assertTrue(Host.screen(forAdmin).contains("name=Test bills") && Host.screen(forAdmin).contains("name=Payments"), Host.screen(forAdmin));
		// User 3 gets role clerk, which grants only app a1.
		Store.put("bos_user", "id", 3L, "name", "ann", "enable", true, "usertype", "1");
		kd.bos.dataentity.entity.DynamicObject role = Store.put("perm_role", "id", 7L, "name", "clerk");
		Store.put("perm_userrole", "user", 3L, "role", role);
		Store.put("perm_roleperm", "role", role, "bizapp", "a1");
		Host.login(3L);
		FormView forAnn = HomeCardsTest.card(Host.open("pc_main_console"), "bos_card_quicklaunch");
		// Payments from a2 is hidden, while the zh_CN card title Go still shows.
		assertTrue(Host.screen(forAnn).contains("name=Test bills") && !Host.screen(forAnn).contains("Payments") && Host.screen(forAnn).contains("title: {text=Go}"),
				Host.screen(forAnn));
	}
}
