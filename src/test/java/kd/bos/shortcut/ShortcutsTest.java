/*
 * Exercises the bd_shortcuts form: loading stored rows into the entryentity grid, searching,
 * setting keys through the quick-input child, picking operation types, and saving, deleting,
 * resetting and closing, plus the advanced-settings child. Each test starts from two rows written
 * in setUp, a system save row and a custom myop row, with user 1 made an administrator through a
 * perm_admin row. Child forms are reached with Host.lastChild after the action that opens them.
 * Dialogs are answered with Host.confirm, so the action must come before the answer.
 */
package kd.bos.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;

class ShortcutsTest {
	/**
	 * Key-code JSON of the system row, stored both as its current and its default value so the
	 * reset test can compare against it.
	 */
	private static final String KEYS = "{\"keyCode\":83,\"ctrlKey\":true}";

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
		// The tests address this system row as grid index 0 and the myop row as index 1.
		Store.put("bd_shortcuts", "operationnum", "save", "operationtype", "save", "type", "Save", "shortcut", "Ctrl+S",
				"defaultshortcut", "Ctrl+S", "keycode", KEYS, "defaultkeycode", KEYS, "opinstructions", "save bill",
				"issystem", true, "createdate", new java.util.Date(1000));
		// Custom row: issystem is false, so it stays editable and deletable, and it has no
		// defaultkeycode.
		Store.put("bd_shortcuts", "operationnum", "myop", "operationtype", "custom", "type", "Custom", "shortcut", "Alt+M",
				"defaultshortcut", "Alt+M", "keycode", "{\"keyCode\":77}", "opinstructions", "my op", "issystem", false,
				"createdate", new java.util.Date(2000));
	}

	/**
	 * Returns the first stored row with this operation number; throws IndexOutOfBoundsException
	 * when none matches, so absence is checked with Store.find directly.
	 */
	private static DynamicObject stored(String operationnum) {
		return Store.find("bd_shortcuts", new kd.bos.orm.query.QFilter("operationnum", "=", operationnum)).get(0);
	}

	@Test
	void gridLoadsStoredRowsAndLocksSystemRows() {
		FormView view = Host.open("bd_shortcuts");
		String screen = Host.screen(view);
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"), screen);
		// Only the system row's operationnum cell is reported locked.
		assertTrue(screen.contains("locked: operationnum[0]"), screen);
		assertFalse(screen.contains("locked: operationnum[1]"), screen);
		// Loading must not mark the model as changed, or closing would ask for confirmation.
		assertFalse(view.getModel().getDataChanged());
	}

	@Test
	void nonAdminCannotOpen() {
		// User 2 has no perm_admin row, so the form closes as it opens and reports that it was not
		// opened.
		Store.put("bos_user", "id", 2L, "name", "clerk");
		Host.login(2L);
		FormView view = Host.open("bd_shortcuts");
		assertTrue(view.closed);
		assertTrue(Host.screen(view).contains("not opened"));
	}

	@Test
	void searchFiltersRows() {
		FormView view = Host.open("bd_shortcuts");
		// Searching for Alt keeps only the Alt+M row, which then sits at index 0.
		Host.search(view, "searchap", "Alt");
		assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("myop", view.getModel().getValue("operationnum", 0));
	}

	@Test
	void shortcutKeyIsSetThroughQuickInput() {
		FormView view = Host.open("bd_shortcuts");
		Host.cellClick(view, "entryentity", 1, "shortcut");
		FormView input = Host.lastChild(view);
		assertEquals("bos_shortcut_quickinput", input.param.getFormId());
		// The custom control sends the pressed keys as a name plus a keyCode info object; OK
		// copies the name into shortcut and the info JSON into keycode of the clicked row.
		Host.customEvent(input, "customcontrolap", "changeShortCutKeyInfo", "{\"name\":\"Ctrl+M\",\"info\":{\"keyCode\":77,\"ctrlKey\":true}}");
		Host.click(input, "btnok");
		assertTrue(input.closed);
		assertEquals("Ctrl+M", view.getModel().getValue("shortcut", 1));
		assertEquals("{\"keyCode\":77,\"ctrlKey\":true}", view.getModel().getValue("keycode", 1));
	}

	@Test
	void operationTypeIsPickedFromThePlatformTypes() {
		// Seeded with seq 2 for delete and seq 1 for submit, so the picker's seq order puts submit
		// first.
		Store.put("bos_operationtype", "number", "delete", "seq", 2L, "name", new LocaleString("删除"));
		Store.put("bos_operationtype", "number", "submit", "seq", 1L, "name", new LocaleString("提交"),
				"desc", new LocaleString("submit bill"));
		FormView view = Host.open("bd_shortcuts");
		Host.cellClick(view, "entryentity", 0, "operationtype");
		// Clicking the type cell of a system row opens no picker.
		assertEquals(null, Host.lastChild(view), "system rows keep their type");
		Host.cellClick(view, "entryentity", 1, "operationtype");
		FormView picker = Host.lastChild(view);
		assertEquals("submit", picker.getModel().getValue("ftype", 0), "sorted by seq");
		Host.click(picker, "btnok");
		// OK with no focused row keeps the picker open and shows a tip.
		assertFalse(picker.closed, "nothing focused yet");
		assertTrue(Host.screen(picker).contains("tip: 请先选择操作"));
		Host.rowClick(picker, "entryentity", 1);
		Host.click(picker, "btnok");
		assertEquals("delete", view.getModel().getValue("operationtype", 1));
		// delete has no desc, so its name fills opinstructions.
		assertEquals("删除", view.getModel().getValue("opinstructions", 1), "a type without description uses its name");
	}

	@Test
	void newRowPicksItsOperationType() {
		FormView view = Host.open("bd_shortcuts");
		// A newly created row is not a system row, so its type cell opens the
		// bos_operationtypeselect picker.
		int row = view.getModel().createNewEntryRow("entryentity");
		Host.cellClick(view, "entryentity", row, "operationtype");
		assertEquals("bos_operationtypeselect", Host.lastChild(view).param.getFormId());
	}

	@Test
	void saveInsertsUpdatesDeletesAndSendsClientSettings() {
		FormView view = Host.open("bd_shortcuts");
		// Edits myop and adds a print row, so one save must both update and insert.
		Host.setValue(view, "shortcut", "Alt+N", 1);
		int row = view.getModel().createNewEntryRow("entryentity");
		Host.setValue(view, "operationnum", "print", row);
		Host.setValue(view, "operationtype", "print", row);
		Host.setValue(view, "shortcut", "Ctrl+P", row);
		Host.setValue(view, "keycode", "{\"keyCode\":80}", row);
		Host.itemClick(view, "btn_save");
		assertEquals("Alt+N", stored("myop").getString("shortcut"));
		assertEquals("Ctrl+P", stored("print").getString("shortcut"));
		String screen = Host.screen(view);
		assertTrue(screen.contains("success: 保存成功"), screen);
		// After saving, the client receives an updateShortCutSetting action that lists the rows by
		// operation number under opk.
		assertTrue(screen.contains("action updateShortCutSetting: [{") && screen.contains("\"opk\":\"save\""), screen);
		assertTrue(screen.contains("\"opk\":\"print\""), screen);

		// Rows 1 and 2 (myop and the new print row) are not system rows, so deleting them succeeds
		// and the next save removes them from the store.
		assertTrue(Host.deleteEntryRows(view, "entryentity", 1, 2));
		Host.itemClick(view, "btn_save");
		assertTrue(Store.find("bd_shortcuts", new kd.bos.orm.query.QFilter("operationnum", "in", new String[] { "myop", "print" })).isEmpty());
	}

	@Test
	void saveRefusesEmptyOperationAndDuplicateTypeAndNumber() {
		FormView view = Host.open("bd_shortcuts");
		int row = view.getModel().createNewEntryRow("entryentity");
		Host.setValue(view, "shortcut", "Ctrl+Q", row);
		// A row without operationnum is refused with a tip, and nothing is stored.
		Host.itemClick(view, "btn_save");
		assertTrue(Host.screen(view).contains("tip: 操作编码不能为空。"));
		assertEquals(2, Store.find("bd_shortcuts").size());

		// Giving the new row the same type and operation number as myop is refused as a duplicate
		// pair.
		Host.setValue(view, "operationnum", "myop", row);
		Host.setValue(view, "operationtype", "custom", row);
		Host.itemClick(view, "btn_save");
		assertTrue(Host.screen(view).contains("tip: 【类型编码】【操作编码】组合值不能重复。"));
		assertEquals(2, Store.find("bd_shortcuts").size());
	}

	@Test
	void systemRowsCannotBeDeleted() {
		FormView view = Host.open("bd_shortcuts");
		// Deleting the system row returns false, shows a tip and keeps both rows.
		assertFalse(Host.deleteEntryRows(view, "entryentity", 0));
		assertTrue(Host.screen(view).contains("tip: 预设数据不允许删除。"));
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
	}

	@Test
	void resetRestoresSystemDefaultsAfterConfirm() {
		// Moves the stored save row away from its defaults before the form opens.
		DynamicObject save = stored("save");
		save.set("shortcut", "Ctrl+Alt+S");
		save.set("keycode", "{\"keyCode\":1}");
		Store.save(save);
		FormView view = Host.open("bd_shortcuts");
		Host.itemClick(view, "btn_reset");
		// No leaves the stored shortcut unchanged; Yes restores shortcut and keycode from the
		// defaults, refreshes the grid and sends the settings to the client.
		Host.confirm(view, MessageBoxResult.No);
		assertEquals("Ctrl+Alt+S", stored("save").getString("shortcut"));
		Host.itemClick(view, "btn_reset");
		Host.confirm(view, MessageBoxResult.Yes);
		assertEquals("Ctrl+S", stored("save").getString("shortcut"));
		assertEquals(KEYS, stored("save").getString("keycode"));
		assertEquals("Ctrl+S", view.getModel().getValue("shortcut", 0));
		assertTrue(Host.screen(view).contains("action updateShortCutSetting"));
	}

	@Test
	void closeAsksOnlyWhenDataChanged() {
		FormView view = Host.open("bd_shortcuts");
		// Without changes, close shuts the form at once; after an edit it waits for a confirm, and
		// Yes closes it.
		Host.itemClick(view, "btn_close");
		assertTrue(view.closed);
		view = Host.open("bd_shortcuts");
		Host.setValue(view, "shortcut", "Alt+X", 1);
		Host.itemClick(view, "btn_close");
		assertFalse(view.closed);
		Host.confirm(view, MessageBoxResult.Yes);
		assertTrue(view.closed);
	}

	@Test
	void advancedSettingsShowAndSaveTheUsersSwitches() {
		// One settings row per user: the child shows these values, and confirming updates that row
		// instead of adding a second.
		Store.put("bd_advancesetting", "user", 1L, "nextfield", true, "nextfieldentry", false, "autotonext", true,
				"autoaddentry", false);
		FormView view = Host.open("bd_shortcuts");
		Host.itemClick(view, "btn_adadvance");
		FormView settings = Host.lastChild(view);
		assertEquals(Boolean.TRUE, settings.getModel().getValue("nextfield"));
		Host.setValue(settings, "autoaddentry", true);
		Host.click(settings, "btn_confirm");
		assertTrue(settings.closed);
		assertTrue(Host.screen(view).contains("success: 保存成功"));
		Map<String, Object> saved = Store.find("bd_advancesetting").get(0).values();
		assertEquals(Boolean.TRUE, saved.get("autoaddentry"));
		assertEquals(1, Store.find("bd_advancesetting").size());
	}

	@Test
	void advancedSettingsOfANewUserStartOffAndReopen() {
		FormView view = Host.open("bd_shortcuts");
		Host.itemClick(view, "btn_adadvance");
		FormView settings = Host.lastChild(view);
		// A user without a settings row sees every switch off; confirming stores a row with them
		// false, and reopening reads that row back.
		assertEquals(Boolean.FALSE, settings.getModel().getValue("nextfield"));
		Host.click(settings, "btn_confirm");
		assertEquals(Boolean.FALSE, Store.find("bd_advancesetting").get(0).get("autoaddentry"));
		Host.itemClick(view, "btn_adadvance");
		assertEquals(Boolean.FALSE, Host.lastChild(view).getModel().getValue("autotonext"));
	}
}
