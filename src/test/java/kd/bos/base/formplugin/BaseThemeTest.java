/*
 * Tests the UI theme list, the theme editor and the theme bill form against the in-memory store.
 * Setup logs in an administrator and stores two themes. Blue is the only default and preset theme,
 * and its defaultvalue differs from its content. Green has neither flag, and its defaultvalue
 * equals its content. The helpers reload a theme record, return a view's latest message, and post
 * a saveTheme event built from the editor's pkid. The tests cover the list's add, update, enable
 * and disable buttons; the compact theme confirmation; editor preview, validation, save and
 * restore; and the bill form's content checks and single-default rule.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class BaseThemeTest {
	private static final String BLUE = "{\"theme\":{\"@theme-color\":\"#0000ff\"}}";
	private static final String GREEN = "{\"theme\":{\"@theme-color\":\"#00ff00\"}}";
	private Object blue;
	private Object green;

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
		// Blue's defaultvalue (#0000aa) differs from its content (#0000ff), so the restore test
		// can see that defaultvalue was copied into content.
		blue = Store.put("bas_uitheme", "number", "blue", "name", "Blue", "content", BLUE, "defaultvalue",
				"{\"theme\":{\"@theme-color\":\"#0000aa\"}}", "color", "#0000ff", "version", "v5", "isdefault", true, "ispreset", true)
				.getPkValue();
		// Green has no isdefault flag, so blue stays the only default until a test changes it.
		green = Store.put("bas_uitheme", "number", "green", "name", "Green", "content", GREEN, "defaultvalue", GREEN, "color",
				"#00ff00", "version", "v5").getPkValue();
	}

	private static DynamicObject theme(Object pk) {
		return Store.get("bas_uitheme", pk);
	}

	private static String last(FormView view) {
		// Returns null when the view has no messages, instead of failing on index -1.
		return view.messages.isEmpty() ? null : view.messages.get(view.messages.size() - 1);
	}

	private static String send(FormView editor, String number, String name, String content, String color) {
		// number and color are quoted here, but name and content are inserted raw, so callers pass
		// JSON text for them. The pkid is inserted unquoted; for a new editor it is null, which
		// gives "id":null.
		Host.customEvent(editor, "saveTheme", "saveTheme", "{\"id\":" + editor.getFormShowParameter().getCustomParam("pkid")
				+ ",\"number\":\"" + number + "\",\"name\":" + name + ",\"ver\":\"v5\",\"color\":\"" + color + "\",\"content\":" + content + "}");
		return last(editor);
	}

	@Test
	void themeListOpensTheEditorToAddAndUpdateAndSwitchesThemeOnEnableAndDisable() {
		FormView list = Host.open("bas_uitheme_list");
		Host.itemClick(list, "btnaddnew");
		FormView added = Host.lastChild(list);
		assertEquals("bas_uitheme_editor", added.param.getFormId());
		// An editor opened through add-new carries no pkid, which marks the save as a new theme.
		assertEquals(null, (Object) added.getFormShowParameter().getCustomParam("pkid"));
		Host.selectRows(list, green);
		Host.itemClick(list, "btnupdate");
		FormView edited = Host.lastChild(list);
		// The pkid is passed as the string form of the primary key, and the caption is the theme
		// name.
		assertEquals(String.valueOf(green), (Object) edited.getFormShowParameter().getCustomParam("pkid"));
		assertEquals("Green", edited.param.getCaption());
		Host.listRowDoubleClick(list, blue);
		assertEquals(String.valueOf(blue), (Object) Host.lastChild(list).getFormShowParameter().getCustomParam("pkid"));
		// With two rows selected, update opens nothing and shows the one-record tip instead.
		Host.selectRows(list, green, blue);
		Host.itemClick(list, "btnupdate");
		assertEquals("tip: 请选择一条记录修改。", last(list));

		Host.selectRows(list, green);
		Host.itemClick(list, "tbldisable");
		assertEquals("0", theme(green).getString("enable"));
		// Disabling green tells the client to switch to blue, the stored default theme.
		assertTrue(Host.screen(list).matches("(?s).*action modifyTheme: \\{[^}]*themeNum=blue.*"), Host.screen(list));
	}

	@Test
	void aSecondUpdateBringsTheOpenEditorToTheFront() {
		FormView main = Host.open("pc_main_console");
		kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
		p.setFormId("bas_uitheme_list");
		main.showForm(p);
		FormView list = Host.lastChild(main);
		Host.selectRows(list, green);
		Host.itemClick(list, "btnupdate");
		// A second update does not open another editor: the list keeps one child, and the main
		// console activates the existing tab by its page id.
		Host.itemClick(list, "btnupdate");
		assertEquals(1, list.children.size());
		assertTrue(Host.screen(main).contains("action InvokeControlMethod: {args=[" + Host.lastChild(list).getPageId() + "], key=_submaintab_, methodname=activeTab}"), Host.screen(main));
	}

	@Test
	void theCompactBetaThemeIsEnabledOnlyAfterConfirmation() {
		// The record is stored under a fixed id, and it is this record whose enabling asks for
		// confirmation first.
		Store.put("bas_uitheme", "id", 1394191290278625280L, "number", "compact", "name", "Compact", "enable", "0");
		FormView list = Host.open("bas_uitheme_list");
		Host.selectRows(list, 1394191290278625280L);
		Host.itemClick(list, "tblenable");
		assertTrue(last(list).startsWith("confirm(YesNo): 紧凑主题beta为灰度功能"), last(list));
		// Until the confirmation is answered, the theme stays disabled.
		assertEquals("0", theme(1394191290278625280L).getString("enable"));
		Host.confirm(list, kd.bos.form.MessageBoxResult.Yes);
		assertEquals("1", theme(1394191290278625280L).getString("enable"));
	}

	@Test
	void editorSavesANewThemeRestoresDefaultsAndShowsThePreview() {
		FormView editor = Host.open("bas_uitheme_editor");
		String preview = Host.screen(Host.lastChild(editor));
		// The editor opens a preview child form with a 20-row entry grid and a tree in a preset
		// checked, focused and expanded state.
		assertTrue(preview.contains("entry entryentity (20 rows)") && preview.contains("link=链接20"), preview);
		assertTrue(preview.contains("checked=[1-2-1, 1-2-2, 1-2-3], focused=1-2, expanded=[1-2]"), preview);

		// An id of null saves a new record; the name is taken from the zh_CN entry, and the theme
		// is stored as enabled ("1").
		Host.customEvent(editor, "saveTheme", "saveTheme", "{\"id\":null,\"number\":\"red\",\"name\":{\"zh_CN\":\"红\"},\"ver\":\"v5\","
				+ "\"color\":\"#ff0000\",\"content\":{\"theme\":{\"@theme-color\":\"#ff0000\"}}}");
		DynamicObject red = Store.find("bas_uitheme", new QFilter("number", "=", "red")).get(0);
		assertEquals("红", red.getString("name"));
		assertEquals("{\"theme\":{\"@theme-color\":\"#ff0000\"}}", red.getString("content"));
		assertEquals("1", red.getString("enable"));
		String screen = Host.screen(editor);
		assertTrue(screen.contains("success: 保存成功。") && screen.contains("id=" + red.getPkValue() + "}"), screen);

		// restoreTheme takes an array of {id} objects, copies each theme's defaultvalue into its
		// content and reports the restored record back to the client.
		Host.customEvent(editor, "restoreTheme", "restoreTheme", "[{\"id\":\"" + blue + "\"}]");
		assertEquals("{\"theme\":{\"@theme-color\":\"#0000aa\"}}", theme(blue).getString("content"));
		assertTrue(Host.screen(editor).matches("(?s).*restored=\\{[^}]*id=" + blue + ",.*content=\\{theme=\\{@theme-color=#0000aa}}}.*"), Host.screen(editor));
	}

	@Test
	void editorRefusesMissingOrDuplicateNumberAndMissingNameContentOrColour() {
		FormView editor = Host.open("bas_uitheme_editor", Map.of("pkid", String.valueOf(green)));
		assertTrue(Host.screen(editor).matches("(?s).*theme=\\{number=green,[^}]*id=" + green + ",.*"), Host.screen(editor));
		String name = "{\"zh_CN\":\"绿\"}";
		// Each send corrects the previous failing field, so the messages show the check order:
		// number present, number unique, zh_CN name present, content not empty, colour not empty.
		assertEquals("tip: 请填写编码。", send(editor, "", name, GREEN, "#0f0"));
		assertEquals("tip: 编码不能重复。", send(editor, "blue", name, GREEN, "#0f0"));
		assertEquals("tip: 请填写主题名称。", send(editor, "green", "{\"en_US\":\"Green\"}", GREEN, "#0f0"));
		assertEquals("tip: 主题内容不能为空。", send(editor, "green", name, "\"\"", "#0f0"));
		assertEquals("tip: 主题色不能为空。", send(editor, "green", name, GREEN, ""));
		// Refused saves leave the stored record untouched.
		assertEquals("#00ff00", theme(green).getString("color"));
		assertEquals("success: 保存成功。", send(editor, "green", name, GREEN, "#0f0"));
		assertEquals("绿", theme(green).getString("name"));
		// A successful save of an existing pkid updates it in place and adds no record.
		assertEquals(2, Store.find("bas_uitheme").size());
	}

	private static FormView themeForm(Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId("bas_uitheme");
		p.setPkId(pk);
		return Host.open(p);
	}

	@Test
	void savingADefaultThemeClearsTheOtherDefaultsAndSwitchesTheClientTheme() {
		FormView form = themeForm(green);
		CodeEdit code = form.getControl("jsonedit");
		assertEquals(GREEN, code.getText());
		Host.setValue(form, "isdefault", true);
		// The colour is derived from the content with its spaces removed: "rgb(1, 2, 3)" is stored
		// as "rgb(1,2,3)".
		code.setText("{\"theme\":{\"@theme-color\":\"rgb(1, 2, 3)\"}}");
		Host.itemClick(form, "bar_save");
		// Saving green as default clears the default flag on every other theme, here blue.
		assertFalse(theme(blue).getBoolean("isdefault"));
		assertTrue(theme(green).getBoolean("isdefault"));
		assertEquals("rgb(1,2,3)", theme(green).getString("color"));
		assertTrue(Host.screen(form).matches("(?s).*action modifyTheme: \\{[^}]*themeNum=green.*"), Host.screen(form));
	}

	@Test
	void themeFormChecksContentAndKeepsOneDefault() {
		FormView form = themeForm(green);
		CodeEdit code = form.getControl("jsonedit");
		// Cases run in the order of the checks: empty text, JSON that is not an object, an object
		// without theme, and a theme without @theme-color.
		String[][] cases = { { "", "“主题内容”不能为空。" }, { "[1]", "“主题内容”有误，请检查您的“主题内容”。" },
				{ "{\"a\":1}", "“主题内容”里面必须包含theme。" }, { "{\"theme\":{}}", "“主题内容”里面必须包含主题颜色@theme-color" } };
		for (String[] c : cases) {
			code.setText(c[0]);
			Host.itemClick(form, "bar_save");
			assertEquals("tip: " + c[1], last(form));
		}
		// A disabled theme is refused even when its content is valid.
		Host.setValue(form, "enable", "0");
		code.setText(GREEN);
		Host.itemClick(form, "bar_save");
		assertEquals("tip: 请先启用主题，禁用状态不允许修改。", last(form));

		FormView preset = themeForm(blue);
		assertTrue(Host.screen(preset).contains("action updateControlMetadata jsonedit: {l=-1}"), Host.screen(preset));
		Host.setValue(preset, "isdefault", false);
		Host.itemClick(preset, "bar_save");
		// Unchecking the only default theme is refused, and the stored flag stays true.
		assertEquals("tip: 请先启用一个默认主题，必须有一个默认主题。", last(preset));
		assertTrue(theme(blue).getBoolean("isdefault"));
	}
}
