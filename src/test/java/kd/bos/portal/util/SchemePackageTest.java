/*
 * Builds a data-model package the way the scheme export lays it out. It writes the data-model and
 * app XML under a temp folder, lists the files, saves the list as filelist.txt, zips the data
 * model, and wraps that zip in an outer package checked for the inner entry. The second test
 * checks app versions and app permission for a signed-in user who has no roles.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;

import host.Host;
import host.Store;

class SchemePackageTest {
	@Test
	void aSchemePackageIsWrittenListedAndZippedAsTheSchemeListExportsIt(@TempDir Path dir) throws Exception {
		Host.reset();
		String zipPath = dir.toString();
		// The path is datamodel/1.5.0/main/package under the temp folder.
		String appPath = zipPath + File.separator + "datamodel" + File.separator + "1.5.0" + File.separator + "main" + File.separator + "package";
		// the folders the page-scheme export (exportPageScheme) leaves
		java.nio.file.Files.createDirectories(Path.of(appPath));
		AppPackageUtil.createDataModelXML("", "selectAppNum", "cloudNum", "1.5.0", zipPath);
		AppPackageUtil.createAppXML("", "selectAppNum", appPath, new JSONArray(), new JSONArray(), new ArrayList<>(), false);
		List<String> files = DevportalUtil.recursiveFiles(zipPath + File.separator + "datamodel", new ArrayList<>());
		// The recursive listing finds two files under datamodel after the two create calls.
		assertEquals(2, files.size(), files.toString());
		AppPackageUtil.createLogInfo(zipPath, String.join("\n", files), zipPath + File.separator + "datamodel" + File.separator + "filelist.txt");
		AppPackageUtil.zipDMFile(zipPath, "appPackageName-dm");
		// The outer defaultAppPackage-dm.zip must contain appPackageName-dm.zip.
		DevportalUtil.zipFiles(Collections.singletonList("appPackageName-dm"), zipPath, "defaultAppPackage-dm");
		try (ZipFile zip = new ZipFile(zipPath + File.separator + "defaultAppPackage-dm.zip")) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("appPackageName-dm.zip")), zip.stream().map(Object::toString).toList().toString());
		}
		// checkFilePath turns "a/../b" into "a/#b", so the parent step no longer climbs a folder.
		assertEquals("a/#b", DevportalUtil.checkFilePath("a/../b"));
	}

	@Test
	void appVersionsAndAppPermissionForTheConsoleDesigner() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann");
		Store.put("bos_dbversion", "appid", "bos", "version", "5.0");
		Store.put("bos_dbversion", "appid", "gl", "version", "2.1");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", "Ledger");
		Store.put("bos_devportal_bizapp", "id", "a2", "number", "hr", "name", "People", "alluserapp", true);
		Store.put("bos_devportal_bizapp", "id", "a3", "number", "ap", "name", "Payables");
		Host.login(1L);
		// An app without a row falls back to the bos version 5.0, ap has an app row but no version
		// and gives "", and gl gives its own 2.1.
		assertEquals("5.0", DevportalUtil.getAppVerion("other"));
		assertEquals("", DevportalUtil.getAppVerion("ap"));
		assertEquals("2.1", DevportalUtil.getAppVerion("gl"));
		// hr passes as an all-user app, while ap, ungranted, fails.
		assertTrue(DevportalUtil.checkAppPermission("hr"));
		assertFalse(DevportalUtil.checkAppPermission("ap"));
	}
}
