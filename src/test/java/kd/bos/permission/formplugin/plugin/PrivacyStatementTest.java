/*
 * Tests the privacy statement edit form and its template forms. The statement text lives in the
 * htmledit rich text control rather than a model field. The tests expect saving to copy it into
 * content_tag and reopening to copy it back. The save rules covered are a version format, a
 * version that must rise within the same form and language, and a lock once any user has signed,
 * whether the signature is current or in history. Setup stores two languages by id, 7 for zh_CN
 * and 8 for en_US, and logs in as admin 1.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class PrivacyStatementTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("bos_user", "id", 2L, "name", "clerk");
		Store.put("perm_admin", "user", 1L);
		Store.put("bos_language", "id", 7L, "number", "zh_CN");
		Store.put("bos_language", "id", 8L, "number", "en_US");
		Store.put("bos_formmeta", "id", "bos_login", "number", "bos_login");
		Host.login(1L);
	}

	private static String editor(FormView view) {
		// Reads the editor's text, where the statement body is shown.
		return view.<RichTextEditor>getControl("htmledit").getText();
	}

	/**
	 * Fills a new statement for bos_login; the number is derived from the version, e.g. v1.0 gives
	 * PS-v1.0. The editor text is set on the control, and nothing is saved until bar_save is
	 * clicked.
	 */
	private static FormView newStatement(String version, long locale, String text) {
		FormView view = Host.open("privacystatement");
		Host.setValue(view, "number", "PS-" + version);
		Host.setValue(view, "version", version);
		Host.setValue(view, "locale", locale);
		Host.setValue(view, "form", "bos_login");
		view.<RichTextEditor>getControl("htmledit").setText(text);
		return view;
	}

	private static List<DynamicObject> statements() {
		return Store.find("privacystatement", new QFilter[0], "version");
	}

	@Test
	void saveStoresEditorTextAndReopenFillsEditor() {
		FormView view = newStatement("v1.0", 7L, "<p>we keep your data</p>");
		Host.itemClick(view, "bar_save");
		assertTrue(Host.screen(view).contains("success: save done"), Host.screen(view));
		DynamicObject saved = statements().get(0);
		assertEquals("<p>we keep your data</p>", saved.getString("content_tag"));
		BillShowParameter p = new BillShowParameter();
		p.setFormId("privacystatement");
		// Reopens the saved bill by pk to check that the editor is filled from content_tag.
		p.setPkId(saved.getPkValue());
		assertEquals("<p>we keep your data</p>", editor(Host.open(p)));
	}

	@Test
	void versionMustBeWellFormedAndHigherForSameFormAndLanguage() {
		Host.itemClick(newStatement("v2", 7L, "a"), "bar_save");
		// 2.1 lacks the leading v and is rejected for its format.
		FormView bad = newStatement("2.1", 7L, "b");
		Host.itemClick(bad, "bar_save");
		assertTrue(Host.screen(bad).contains("error: save failed: 版本格式"), Host.screen(bad));
		// v2.0 is refused against the stored v2 with a message naming v2, so a trailing .0 does
		// not count as higher.
		FormView same = newStatement("v2.0", 7L, "c");
		Host.itemClick(same, "bar_save");
		assertTrue(Host.screen(same).contains("新版本号不能低于历史版本:v2"), Host.screen(same));
		// v1 is accepted under language 8 because versions compare only within one form and
		// language; v2.1 then passes for language 7.
		Host.itemClick(newStatement("v1", 8L, "other language"), "bar_save");
		Host.itemClick(newStatement("v2.1", 7L, "d"), "bar_save");
		assertEquals(List.of("v1", "v2", "v2.1"), statements().stream().map(d -> d.getString("version")).toList());
	}

	@Test
	void signedStatementCannotBeSavedOrDeleted() {
		FormView view = newStatement("v1", 7L, "first");
		Host.itemClick(view, "bar_save");
		Object id = view.getModel().getDataEntity().getPkValue();
		// A signature in history alone already blocks deletion.
		Store.put("userprivacystmthistory", "user", 2L, "privacystmt", id, "isagree", 1);
		view.<RichTextEditor>getControl("htmledit").setText("changed");
		Host.itemClick(view, "bar_delete");
		assertTrue(Host.screen(view).contains("error: delete failed: 操作失败，隐私声明已经签署。"), Host.screen(view));
		// After the signature moves from history to current, saving is still blocked: the edited
		// text is not stored and no second row appears.
		Store.delete("userprivacystmthistory", Store.find("userprivacystmthistory").get(0).getPkValue());
		Store.put("userprivacystmt", "user", 2L, "privacystmt", id, "isagree", 1);
		Host.itemClick(view, "bar_save");
		assertEquals("first", statements().get(0).getString("content_tag"));
		assertEquals(1, statements().size());
	}

	@Test
	void importByTemplatePutsChosenTemplateInEditor() {
		Store.put("privacystatementtpl", "id", 31L, "number", "T1", "name", "short", "content_tag", "<p>short text</p>");
		Store.put("privacystatementtpl", "id", 32L, "number", "T2", "name", "long", "content_tag", "<p>long text</p>");
		FormView view = Host.open("privacystatement");
		Host.itemClick(view, "importbytpl");
		FormView list = Host.lastChild(view);
		// Import opens the template list through bos_listf7 and copies the picked template's
		// content_tag into the editor.
		assertEquals("bos_listf7", list.getFormShowParameter().getFormId());
		assertTrue(Host.screen(list).contains("list privacystatementtpl (2 rows)"), Host.screen(list));
		Host.pick(list, 32L);
		assertEquals("<p>long text</p>", editor(view));
	}

	@Test
	void templateSaveAndNewStoresTextAndClearsEditor() {
		FormView view = Host.open("privacystatementtpl");
		Host.setValue(view, "number", "T9");
		view.<RichTextEditor>getControl("htmledit").setText("<p>template</p>");
		// Save-and-new stores the template text, then empties the editor and resets the model, so
		// number is null.
		Host.itemClick(view, "bar_saveandnew");
		assertEquals("<p>template</p>", Store.find("privacystatementtpl").get(0).getString("content_tag"));
		assertEquals("", editor(view));
		assertNull(view.getModel().getValue("number"));
	}

	@Test
	void templateListIsForAdminsOnly() {
		Store.put("privacystatementtpl", "number", "T1");
		assertTrue(Host.screen(Host.open("privacystatementtpl_list")).contains("(1 rows)"));
		// Admin 1 sees the template row; user 2 gets the not-admin message and no rows.
		Host.login(2L);
		String screen = Host.screen(Host.open("privacystatementtpl_list"));
		assertTrue(screen.contains("not opened: 当前用户不是管理员") && !screen.contains("rows)"), screen);
	}
}
