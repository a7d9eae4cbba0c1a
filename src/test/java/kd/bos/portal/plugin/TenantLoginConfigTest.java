/*
 * Tests the tenant login page configuration form bos_tenantloginconfig. setUp sets the attachment
 * server URL, logs in user 1 and stores account 100 of tenant "tenant" with user source types
 * [2,1] and a developer row acme. The config is JSON stored under CONFIG_KEY, read through
 * BasLoginConfigServiceImpl for account rows and LoginMCService for the tenant's management centre
 * data. Tests open the form, upload zips, set values and save, then read back those stores,
 * mc_webclientfiles and the login cache.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;

class TenantLoginConfigTest {
	/**
	 * Key of the config JSON; the cached login page adds the account id to it, as in CONFIG_KEY +
	 * "100".
	 */
	private static final String CONFIG_KEY = "_tenant_login_config_values_";

	@BeforeEach
	void setUp() {
		Host.reset();
		System.setProperty("attachmentServer.url", "http://fileserver.test/");
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("dc_account", "accountid", "100", "tenantid", "tenant", "accountname", "Acme", "usersourcetypes", "[2,1]");
		Store.put("bos_isvinfo", "number", "acme");
	}

	/**
	 * Writes each entry name as both its name and its content, a name ending in "/" being a
	 * directory entry, stores the zip in the temp file cache and returns a mutable upload map with
	 * url, uid "uid-" plus name, and name.
	 */
	private static Map<String, Object> zip(String name, String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String e : entries) {
				zip.putNextEntry(new ZipEntry(e));
				zip.write(e.getBytes());
			}
		}
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes.toByteArray(), 600);
		return new java.util.HashMap<>(Map.of("url", url, "uid", "uid-" + name, "name", name));
	}

	private static BasLoginConfigParam accountRow(String key) {
		BasLoginConfigParam p = new BasLoginConfigParam();
		p.setKey(key);
		p.setLocaleid("zh_CN");
		// Reads the account-level row for the key in zh_CN through the service.
		return new BasLoginConfigServiceImpl().get(p);
	}

	private static Map<?, ?> json(String text) {
		return SerializationUtils.fromJsonString(text, Map.class);
	}

	private static String mc(String key) {
		// Returns the tenant's management centre data for the key, which the tests expect to be
		// null while nothing is saved.
		return LoginMCService.create().getMCData("tenant", key);
	}

	private static String webClientFiles(String key) {
		// Returns the files text of the first mc_webclientfiles row whose keys equal the key, or
		// null when there is none.
		List<DynamicObject> rows = Store.find("mc_webclientfiles", new QFilter("keys", "=", key));
		return rows.isEmpty() ? null : rows.get(0).getString("files");
	}

	@Test
	void accountConfigIsLoadedEditedAndSaved() throws IOException {
		// Here the tenant property enable_dataCenter_loginPage is true and the starting config is
		// saved as an account row through the service.
		Store.put("bos_tenantproperty", "tenantid", "tenant", "key", "enable_dataCenter_loginPage", "value", "true");
		BasLoginConfigParam row = new BasLoginConfigParam();
		row.setKey(CONFIG_KEY);
		row.setLocaleid("zh_CN");
		row.setIsSynCommon("0");
		// welcomemsg holds two locales, hiddenresetpwd true hides resetpwd on the form, and the
		// default source type is 1.
		row.setValue("{\"welcomemsg\":\"[zh_CN=Hello, world, en_US=Hi]\",\"hiddenresetpwd\":\"true\",\"defaultusersourcetype\":\"1\"}");
		new BasLoginConfigServiceImpl().save(row);
		FileServiceFactory.getImageFileService().upload("/img/bg.png", new byte[] { 1, 2, 3 });
		// A cached page for account 100 is seeded so the test can see that save removes it.
		CacheLoginData.put("mc", CONFIG_KEY + "100", "cached page");

		FormView view = Host.open("bos_tenantloginconfig");
		String screen = Host.screen(view);
		assertTrue(screen.contains("welcomemsg=Hello, world, ") && screen.contains("hidden: resetpwd"), screen);
		// The account's source types [2,1] come back as items in ascending order, [1, 2].
		assertTrue(screen.contains("control defaultusersourcetype: {items=[1, 2]}") && screen.contains("defaultusersourcetype=1"), screen);

		// custom.zip has index.js and index_m.js at its root and a css file, and the form accepts
		// it, unlike bad.zip below.
		Host.upload(view, "filepanel", zip("custom.zip", "index.js", "index_m.js", "css/a.css"));
		Host.setValue(view, "welcomemsg", "Welcome");
		Host.setValue(view, "bgimg", "/img/bg.png");
		Host.click(view, "save");

		assertTrue(Host.screen(view).contains("success: 保存成功。"), Host.screen(view));
		Map<?, ?> saved = json(accountRow(CONFIG_KEY).getValue());
		// Setting welcomemsg to "Welcome" leaves only the zh_CN value, so the en_US text is gone.
		assertEquals("[zh_CN=Welcome]", saved.get("welcomemsg"));
		assertEquals("true", saved.get("hiddenresetpwd"));
		assertEquals("/img/bg.png", saved.get("bgimg"));
		Map<?, ?> images = json(accountRow("image_mcdata").getValue());
		// The background image is named bgimg plus account id plus extension, bgimg100.png here,
		// and its URL, once decoded, names an existing attachment.
		assertEquals(List.of("bgimg100.png"), images.get("imageNames"));
		assertTrue(FileServiceFactory.getAttachmentFileService().exists(java.net.URLDecoder.decode((String) images.get("url"), "UTF-8")));
		assertTrue(webClientFiles("_tenant_login_config_tenant_imagefile").startsWith("loginImage/tenantConfigImage"));
		Map<?, ?> file = (Map<?, ?>) SerializationUtils.fromJsonString(mc("_tenant_login_config_files_"), List.class).get(0);
		// The URL joins the attachment server URL with tenant, account 100, "attachments", the uid
		// and the file name, and every "/" after the host, the configured trailing slash included,
		// is written as %2F.
		assertEquals("http://fileserver.test%2Ftenant%2F100%2Fattachments%2Fuid-custom.zip%2Fcustom.zip", file.get("fileServerUrl"));
		// Each uploaded file becomes a line "globalfiles/<name> <- <fileServerUrl>" ending in a
		// newline.
		assertEquals("globalfiles/custom.zip <- " + file.get("fileServerUrl") + "\n", webClientFiles("_tenant_login_config_tenant_attachfiles"));
		assertNull(CacheLoginData.get("mc", CONFIG_KEY + "100"));
		// saved again after reopening, the stored file keeps its URL
		Host.click(Host.open("bos_tenantloginconfig"), "save");
		assertEquals(file.get("url"), ((Map<?, ?>) SerializationUtils.fromJsonString(mc("_tenant_login_config_files_"), List.class).get(0)).get("url"));
	}

	@Test
	void linkSettingsComeBackFromTheDialogAndAreSavedToTheManagementCentre() {
		// linkdata is a JSON array held as a string inside the JSON object, which is why its
		// quotes are escaped twice.
		LoginMCService.create().setMCData("tenant", CONFIG_KEY, "{\"linkdata\":\"[{\\\"name\\\":\\\"Help\\\",\\\"url\\\":\\\"http://help.test\\\"}]\"}");
		FormView view = Host.open("bos_tenantloginconfig");
		Host.click(view, "linkzoon");
		FormView dialog = Host.lastChild(view);
		assertEquals("sys_linksetting", dialog.param.getFormId());
		// Clicking linkzoon opens sys_linksetting with the stored links parsed into a list under
		// linkData.
		assertEquals("Help", ((Map<?, ?>) ((List<?>) dialog.param.getCustomParam("linkData")).get(0)).get("name"));

		DynamicObjectCollection links = dialog.getModel().getEntryEntity("linkdata");
		DynamicObject link = links.addNew();
		link.set("name", "Portal");
		link.set("url", "http://portal.test");
		// The dialog returns the collection under linkData; after close and save, the saved
		// linkdata has Portal as its first entry.
		dialog.returnDataToParent(Map.of("value", Map.of("linkData", links)));
		Host.close(dialog);
		Host.click(view, "save");

		String linkData = (String) json(mc(CONFIG_KEY)).get("linkdata");
		assertEquals("Portal", ((Map<?, ?>) SerializationUtils.fromJsonString(linkData, List.class).get(0)).get("name"));
	}

	@Test
	void uploadsAreChecked() throws IOException {
		FormView view = Host.open("bos_tenantloginconfig");
		Host.upload(view, "filepanel", zip("bad.zip", "index.js", "index_m.js", "run.exe"));
		Host.upload(view, "loginpagefilepanel", zip("page.zip", "login_index.js"));
		Host.upload(view, "iconfontpanel", zip("font.zip", "font/", "font/iconfont.css"));
		String screen = Host.screen(view);
		// Each of the three panels rejects its zip with its own error.
		assertTrue(screen.contains("error: 上传的压缩包包含了非法文件类型(run.exe)，请处理"), screen);
		assertTrue(screen.contains("error: 上传的压缩包根目录没有login_index.js或login_index_m.js入口文件，请处理"), screen);
		assertTrue(screen.contains("error: 上传的压缩包里font目录下没有iconfont.css或iconfont.json文件，请处理"), screen);

		Host.click(view, "save");
		// Saving while rejected uploads remain writes nothing to the management centre.
		assertNull(mc(CONFIG_KEY));
		Host.removeUpload(view, "filepanel", zip("bad.zip", "run.exe"));
		Host.removeUpload(view, "loginpagefilepanel", zip("page.zip", "login_index.js"));
		// With the rejected uploads removed and a font zip holding both iconfont.css and
		// iconfont.json, the save succeeds and the icon font is stored with dir "font/".
		Host.upload(view, "iconfontpanel", zip("font.zip", "font/", "font/iconfont.css", "font/iconfont.json"));
		Host.click(view, "save");
		assertTrue(Host.screen(view).contains("success: 保存成功。"), Host.screen(view));
		assertEquals("font/", ((Map<?, ?>) SerializationUtils.fromJsonString(mc("_tenant_iconfont_config_files_"), List.class).get(0)).get("dir"));
	}

	@Test
	void aNewConfigWithEmptyMultiLanguageFieldsIsSavedAndReopenedInRounds() {
		FormView view = Host.open("bos_tenantloginconfig");
		Host.setValue(view, "hiddenresetpwd", true);
		Host.click(view, "save");
		// Reopening and saving an untouched config must keep hiddenresetpwd, as the next open
		// checks.
		Host.click(Host.open("bos_tenantloginconfig"), "save");
		view = Host.open("bos_tenantloginconfig");
		assertTrue(Host.screen(view).contains("hidden: resetpwd"), Host.screen(view));
		Host.setValue(view, "welcomemsg", "Welcome");
		Host.click(view, "save");
		view = Host.open("bos_tenantloginconfig");
		assertTrue(Host.screen(view).contains("welcomemsg=Welcome") && Host.screen(view).contains("hidden: resetpwd"), Host.screen(view));
		Host.click(view, "save");
		Map<?, ?> saved = json(mc(CONFIG_KEY));
		assertEquals("[zh_CN=Welcome]", saved.get("welcomemsg"));
		// A multi-language field that was never filled is saved as "[]", like tabword here.
		assertEquals("[]", saved.get("tabword"));
		assertEquals("true", saved.get("hiddenresetpwd"));
	}

	@Test
	void savingNeedsADeveloperId() {
		// Deleting every bos_isvinfo row leaves no developer id, so save shows a message and
		// stores nothing.
		Store.find("bos_isvinfo").forEach(r -> Store.delete("bos_isvinfo", r.getPkValue()));
		FormView view = Host.open("bos_tenantloginconfig");
		Host.click(view, "save");
		assertTrue(Host.screen(view).contains("message: 开发商标识为空，保存失败。"), Host.screen(view));
		assertNull(mc(CONFIG_KEY));
	}

	@Test
	void sourceTypesOfAllAccountsWithSmsAndAnUnofferedDefault() {
		// A second account 200 of the same tenant offers type 2; SMS login is turned on, and a
		// default of 5 is stored.
		Store.put("dc_account", "accountid", "200", "tenantid", "tenant", "usersourcetypes", "[2]");
		Store.put("bos_appparam", "appid", "83bfebc8000037ac", "org", 100000L, "key", "open_sms_login", "value", true);
		LoginMCService.create().setMCData("tenant", CONFIG_KEY, "{\"defaultusersourcetype\":\"5\"}");
		FormView view = Host.open("bos_tenantloginconfig");
		String screen = Host.screen(view);
		// The items are 1 and 2 from both accounts plus 7 from SMS login, and since 5 is not
		// offered, the model holds "2" instead.
		assertTrue(screen.contains("control defaultusersourcetype: {items=[1, 2, 7]}"), screen);
		assertEquals("2", view.getModel().getValue("defaultusersourcetype"));
	}
}
