/*
 * Tests how pc_main_console picks, designs, saves, resets, switches and shares main-page schemes,
 * using the Host harness and an in-memory Store, with user lee (id 2) logged in. scheme() stores a
 * scheme of one quick-launch card whose id links the layout JSON to its card config row. current()
 * reads the scheme id the page keeps in its cache, and cards() and userSchemes() query what was
 * saved. The tests use scheme type 1 for all staff, 2 for a group and 3 for a personal scheme, and
 * check which type wins and which saves create or change which rows.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class HomeGridTest {
	/**
	 * Grid layout of one item, 4 wide and 1 high, at the top left; %s is filled with the card id.
	 */
	static final String LAYOUT = "[{\"w\":4,\"h\":1,\"x\":0,\"y\":0,\"i\":\"%s\",\"moved\":false,\"static\":false}]";

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin", "enable", true);
		Store.put("bos_user", "id", 2L, "name", "lee", "enable", true);
		Host.login(2L);
	}

	/** A main-page scheme of one quick launch card titled like the scheme. */
	static long scheme(String type, long creator, String name) {
		// A fresh id serves both as the layout item's i and as the card config's cardid, which
		// ties the two together.
		long card = kd.bos.id.ID.genLongId();
		DynamicObject s = Store.put("portal_scheme", "number", name, "name", name, "schemetype", type, "pagetype", "main",
				"enable", "1", "isedit", "1", "ismultiorg", "1", "creator", creator, "layout", String.format(LAYOUT, card));
		Store.put("bos_mainpagecardconfig", "cardid", card, "cardtype", "bos_card_quicklaunch", "mainpagelayout", s.getPkValue(),
				"config", "{\"cardType\":\"bos_card_quicklaunch\",\"cardtitle\":\"" + name + "\"}");
		// Returns the scheme's primary key, which current() reports as a string.
		return (Long) s.getPkValue();
	}

	static Map<String, Object> params(Object... kv) {
		// Builds a map from alternating keys and values. It needs an even count of arguments and
		// String keys, or the index or the cast fails.
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String current(FormView home) {
		// The page keeps the chosen scheme id as a string in its page cache, so the tests compare
		// against String.valueOf.
		return home.pageCache.get("pgCache_currentScheme");
	}

	static List<DynamicObject> cards(Object schemeId) {
		return Store.find("bos_mainpagecardconfig", new QFilter("mainpagelayout", "=", schemeId));
	}

	static List<DynamicObject> userSchemes() {
		return Store.find("portal_scheme", new QFilter("schemetype", "=", "3"));
	}

	@Test
	void showHomePage() {
		long all = scheme("1", 1L, "all staff");
		FormView home = Host.open("pc_main_console");
		String screen = Host.screen(home);
		assertEquals(String.valueOf(all), current(home));
		assertTrue(screen.contains("opened bos_card_quicklaunch (InContainer)"), screen);
		assertTrue(screen.contains("\"i\":\"" + cards(all).get(0).get("cardid") + "\""), screen);
		assertTrue(screen.contains("shown: adjustlayout") && screen.contains("hidden: saveas"), screen);
	}

	@Test
	void theSchemeIsPickedInTheCodesOrder() {
		FormView home = Host.open("pc_main_console");
		// With no scheme at all, the grid has no layout and switch is hidden.
		assertTrue(Host.screen(home).contains("control gridcontainerap: {layout=null}") && Host.screen(home).contains("hidden: switch"));
		long all = scheme("1", 1L, "all staff");
		// Order shown here: the all-staff scheme is used when it is alone; a group scheme wins
		// once user 2 is in its group; the user's own personal scheme wins over both; an explicit
		// default in portal_scheme_user_rel wins over all of them.
		assertEquals(String.valueOf(all), current(Host.open("pc_main_console")));
		long group = scheme("2", 1L, "group");
		Object g = Store.put("portal_scheme_group", "number", "G1", "name", "sales").getPkValue();
		Store.put("portal_group_user_rel", "user", 2L, "group", g);
		Store.put("protal_scheme_group_rel", "scheme", group, "group", g);
		assertEquals(String.valueOf(group), current(Host.open("pc_main_console")));
		long mine = scheme("3", 2L, "mine");
		assertEquals(String.valueOf(mine), current(Host.open("pc_main_console")));
		Store.put("portal_scheme_user_rel", "user", 2L, "scheme", all);
		home = Host.open("pc_main_console");
		assertEquals(String.valueOf(all), current(home));
		// the cached scheme is kept only while T_BAS_FILTERSCHEME knows its id (CardUtils.isHaveSchemeRecord)
		Store.delete("portal_scheme_user_rel", Store.find("portal_scheme_user_rel").get(0).getPkValue());
		// The trigger event picks the scheme again; with the default relation gone, it falls back
		// to the personal scheme.
		Host.itemClick(home, "gridcontainerap", "trigger", null);
		assertEquals(String.valueOf(mine), current(home));
		// With the personal scheme's id now in that table, the cached choice stays on mine even
		// after the default relation to all is restored.
		kd.bos.db.DB.update(kd.bos.db.DBRoute.basedata, "insert into T_BAS_FILTERSCHEME (FSCHEMEID) values (?)", new Object[] { String.valueOf(mine) });
		Store.put("portal_scheme_user_rel", "user", 2L, "scheme", all);
		Host.itemClick(home, "gridcontainerap", "trigger", null);
		assertEquals(String.valueOf(mine), current(home));
	}

	@Test
	void designHomePage() {
		long all = scheme("1", 1L, "all staff");
		FormView home = Host.open("pc_main_console");
		// Design mode, then addCard with the scheme's layout: the new card is placed after the
		// existing 4-wide card, at x 4.
		Host.itemClick(home, "floatmenu", "adjustlayout", null);
		assertTrue(Host.screen(home).contains("designmode=true"));
		Host.itemClick(home, "gridcontainerap", "addCard", params("layout", Store.get("portal_scheme", all).getString("layout")));
		FormView add = Host.lastChild(home);
		assertEquals("bos_card_addnew", add.getFormShowParameter().getFormId());
		Host.click(add, "baritem_add");
		assertTrue(Host.screen(home).contains("config={w=4, x=4, h=1, y=0}"), Host.screen(home));
		// Saving with the all-staff scheme current and answering Yes leaves that scheme at one
		// card. It creates a personal scheme, named from the user's name, that holds both cards.
		Host.itemClick(home, "gridcontainerap", "editEnd", params("layout", home.pageCache.get("layout"), "isSetDefault", false));
		Host.confirm(home, MessageBoxResult.Yes);
		String screen = Host.screen(home);
		assertTrue(screen.contains("success: 保存成功。") && screen.contains("designmode=false"), screen);
		DynamicObject mine = userSchemes().get(0);
		assertEquals("lee的系统首页个性方案", Host.text(mine.get("name")));
		assertEquals(2, cards(mine.getPkValue()).size());
		assertEquals(1, cards(all).size());
		// delete the new card, save again: the user scheme is updated in place
		Object kept = cards(all).get(0).get("cardid");
		// The added card is the one whose cardid differs from the all-staff card's.
		Object added = cards(mine.getPkValue()).stream().filter(c -> !kept.equals(c.get("cardid"))).findFirst().get().get("cardid");
		Host.itemClick(home, "floatmenu", "adjustlayout", null);
		Host.itemClick(home, "gridcontainerap", "deleteCard", params("cardId", String.valueOf(added)));
		// Saving a layout without the added card, once a personal scheme exists, changes that
		// scheme in place: still one personal scheme, now with one card.
		Host.itemClick(home, "gridcontainerap", "editEnd", params("layout", String.format(LAYOUT, cards(all).get(0).get("cardid")), "isSetDefault", false));
		assertEquals(1, userSchemes().size());
		assertEquals(1, cards(mine.getPkValue()).size());
		// cancel leaves the saved scheme as it is
		Host.itemClick(home, "floatmenu", "adjustlayout", null);
		Host.itemClick(home, "gridcontainerap", "deleteCard", params("cardId", String.valueOf(cards(all).get(0).get("cardid"))));
		// Cancel leaves cache_TempDel as an empty list and the saved cards as they were.
		Host.itemClick(home, "gridcontainerap", "editCancel", null);
		assertEquals("[]", home.pageCache.get("cache_TempDel"));
		assertEquals(1, cards(mine.getPkValue()).size());
	}

	@Test
	void resetToDefault() {
		long all = scheme("1", 1L, "all staff");
		long mine = scheme("3", 2L, "mine");
		FormView home = Host.open("pc_main_console");
		assertEquals(String.valueOf(mine), current(home));
		// Reset, once confirmed, deletes the personal scheme and its cards and makes the all-staff
		// scheme current again.
		Host.itemClick(home, "floatmenu", "reset", null);
		Host.confirm(home, MessageBoxResult.Yes);
		assertEquals(String.valueOf(all), current(home));
		assertTrue(userSchemes().isEmpty() && cards(mine).isEmpty());
	}

	@Test
	void saveAsGroupScheme() {
		// With admintype 10 for user 2, save-as is hidden outside design mode and shown in it.
		Store.put("perm_admin", "user", 2L, "admintype", "10");
		scheme("1", 1L, "all staff");
		Object g = Store.put("portal_scheme_group", "number", "G1", "name", "sales").getPkValue();
		FormView home = Host.open("pc_main_console");
		assertTrue(Host.screen(home).contains("hidden: saveas"));
		Host.itemClick(home, "floatmenu", "adjustlayout", null);
		assertTrue(Host.screen(home).contains("shown: saveas"));
		Host.itemClick(home, "floatmenu", "saveas", null);
		FormView saveAs = Host.lastChild(home);
		Host.setValue(saveAs, "name", "all staff");
		// Save-as asks for a group or org and then refuses a name another scheme already uses; the
		// third try succeeds and closes the dialog.
		Host.click(saveAs, "ok");
		assertTrue(Host.screen(saveAs).contains("tip: 请选择用户组或组织。"));
		Host.setValue(saveAs, "groupids", new Object[] { g });
		Host.click(saveAs, "ok");
		assertTrue(Host.screen(saveAs).contains("tip: 名称已存在，请修改。"), Host.screen(saveAs));
		Host.setValue(saveAs, "name", "sales home");
		Host.click(saveAs, "ok");
		assertTrue(saveAs.closed && Host.screen(home).contains("success: 保存成功"), Host.screen(home));
		// The new group scheme (type 2) holds the one card and is linked to the group through
		// protal_scheme_group_rel.
		DynamicObject shared = Store.find("portal_scheme", new QFilter("schemetype", "=", "2")).get(0);
		assertEquals("sales home", Host.text(shared.get("name")));
		assertEquals(1, cards(shared.getPkValue()).size());
		assertEquals(g, Store.find("protal_scheme_group_rel").get(0).getDynamicObject("group").getPkValue());
	}

	@Test
	void switchRefreshAndSetDefault() {
		long all = scheme("1", 1L, "all staff");
		long mine = scheme("3", 2L, "mine");
		scheme("3", 1L, "someone else's");
		FormView home = Host.open("pc_main_console");
		Host.itemClick(home, "floatmenu", "switch", null);
		FormView list = Host.lastChild(home);
		String rows = Host.screen(list);
		// The switch list offers the two schemes user 2 may use; the other user's personal scheme
		// is left out.
		assertTrue(rows.contains("list portal_scheme (2 rows)") && !rows.contains("someone"), rows);
		Host.pick(list, all);
		assertEquals(String.valueOf(all), current(home));
		// Refresh keeps the picked scheme and marks the page with the isFreshClick custom
		// parameter.
		Host.itemClick(home, "floatmenu", "refresh", null);
		assertEquals(String.valueOf(all), current(home));
		assertEquals(Boolean.TRUE, home.getFormShowParameter().getCustomParam("isFreshClick"));
		// Set default stores the current scheme in portal_scheme_user_rel, so a newly opened page
		// starts on it rather than on the personal scheme.
		Host.itemClick(home, "floatmenu", "setdefault", null);
		assertTrue(Host.screen(home).contains("success: 设置默认方案成功。"));
		assertEquals(all, Store.find("portal_scheme_user_rel").get(0).getDynamicObject("scheme").getPkValue());
		assertEquals(String.valueOf(all), current(Host.open("pc_main_console")));
		assertTrue(mine > 0);
	}

	@Test
	void whoMayChangeWhichScheme() {
		long all = scheme("1", 1L, "all staff");
		// a scheme that may not be customized refuses the design mode
		DynamicObject s = Store.get("portal_scheme", all);
		s.set("isedit", "0");
		Store.save(s);
		FormView home = Host.open("pc_main_console");
		Host.itemClick(home, "floatmenu", "adjustlayout", null);
		assertTrue(Host.screen(home).contains("tip: 当前方案不支持个性修改。"));
		// an administrator saving the all-staff scheme chooses: the current scheme (changed in place) or a personal one
		s.set("isedit", "1");
		Store.save(s);
		Store.put("perm_admin", "user", 2L, "admintype", "10");
		home = Host.open("pc_main_console");
		// An admin saving the all-staff scheme gets a Yes/No/Cancel question. Yes writes the empty
		// layout into that scheme and drops its cards, and no personal scheme is created.
		Host.itemClick(home, "gridcontainerap", "editEnd", params("layout", "[]", "isSetDefault", false));
		assertTrue(Host.screen(home).contains("confirm(YesNoCancel): 您有权设置首页布局"), Host.screen(home));
		Host.confirm(home, MessageBoxResult.Yes);
		assertEquals("[]", Store.get("portal_scheme", all).getString("layout"));
		assertTrue(userSchemes().isEmpty() && cards(all).isEmpty());
		// ... and may make a layout the all-staff default
		Host.itemClick(home, "gridcontainerap", "editEnd", params("layout", String.format(LAYOUT, 9), "isSetDefault", true));
		assertTrue(Host.screen(home).contains("confirm(YesNo): 确定要将当前布局设为全局方案吗？"));
		Host.confirm(home, MessageBoxResult.Yes);
		assertEquals(String.format(LAYOUT, 9), Store.get("portal_scheme", all).getString("layout"));
		// a disabled personal scheme blocks saving a new one
		Store.put("portal_scheme", "schemetype", "3", "pagetype", "main", "enable", "0", "creator", 2L, "ismultiorg", "1");
		Host.itemClick(home, "gridcontainerap", "editEnd", params("layout", "[]", "isSetDefault", false));
		Host.confirm(home, MessageBoxResult.No);
		assertTrue(Host.screen(home).contains("tip: 首页方案列表中存在一条状态为禁用的个性化方案，请先删除后再操作。"), Host.screen(home));
		assertNull(home.pendingConfirm);
	}

	@Test
	void theDeveloperPortalGridIsFilledOnlyForTheStandardProduct() {
		// A custom-page scheme for bos_devportal_main; without the developer.isv property set, the
		// page shows no grid control.
		long dev = (Long) Store.put("portal_scheme", "number", "d", "name", "d", "schemetype", "1", "pagetype", "custom",
				"formnum", "bos_devportal_main", "enable", "1", "isedit", "1", "ismultiorg", "1", "creator", 1L, "layout", "[]").getPkValue();
		assertTrue(!Host.screen(Host.open("bos_devportal_main")).contains("gridcontainerap"));
		// With the property set, the page loads this scheme; clearing it in finally keeps the
		// property from reaching other tests.
		System.setProperty("developer.isv", "kingdee");
		try {
			assertEquals(String.valueOf(dev), current(Host.open("bos_devportal_main")));
		} finally {
			System.clearProperty("developer.isv");
		}
	}

	@Test
	void aFormInsideTheHomePagePublishesCardsToIt() {
		long all = scheme("1", 1L, "all staff");
		FormView home = Host.open("pc_main_console");
		kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
		p.setFormId("app_homepage");
		home.showForm(p);
		FormView page = Host.lastChild(home);
		kd.bos.portal.model.CardInfo card = new kd.bos.portal.model.CardInfo();
		card.setConfig(params("cardType", "bos_card_quicklaunch"));
		card.setW(6);
		card.setH(2);
		// Adding a card from a child page of the home page creates a personal scheme holding the
		// existing card plus the new 6-wide one, and switches the home page to it.
		new GridContainerPlugin().dynamicAddCards("bos_card_quicklaunch", List.of(card), page);
		DynamicObject mine = userSchemes().get(0);
		assertEquals(2, cards(mine.getPkValue()).size());
		assertTrue(mine.getString("layout").contains("\"w\":6"), mine.getString("layout"));
		assertEquals(String.valueOf(mine.getPkValue()), current(home));
		// An unknown card type adds nothing: the personal scheme keeps its two cards.
		new GridContainerPlugin().dynamicAddCards("bos_card_unknown", List.of(card), page);
		assertEquals(2, cards(mine.getPkValue()).size());
	}
}
