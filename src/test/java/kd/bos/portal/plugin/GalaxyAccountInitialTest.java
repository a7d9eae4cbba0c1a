/*
 * Tests bos_singleorginit, which on open in single org mode renames root org 100000 after account
 * 100 (name Acme Ltd, number 100), sets the org structure's full name to match and writes app
 * params; without a run mode row it changes nothing. setUp logs in user 1 and stores the account,
 * the root org and its structure row.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.orm.query.QFilter;

class GalaxyAccountInitialTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("dc_account", "accountid", "100", "tenantid", "tenant", "accountname", "Acme Ltd");
		Store.put("bos_org", "id", 100000L, "number", "root", "name", "Root");
		Store.put("bos_org_structure", "org", 100000L, "fullname", "Root", "longnumber", "root");
	}

	private static Object param(String key) {
		// Takes the first bos_appparam row with the key and throws if none exists.
		return Store.find("bos_appparam", new QFilter("key", "=", key)).get(0).get("value");
	}

	@Test
	void firstOpenInSingleOrgModeSetsUpOnce() {
		Store.put("bos_runmode", "mode", "singleorg");
		Host.open("bos_singleorginit");
		assertEquals("Acme Ltd", Store.get("bos_org", 100000L).getString("name"));
		assertEquals("100", Store.get("bos_org", 100000L).getString("number"));
		assertEquals("Acme Ltd", Store.find("bos_org_structure").get(0).getString("fullname"));
		assertEquals("1", param("orgmanagemode"));
		assertEquals("1,2,3,4", param("showcontent"));
		assertEquals(1, param("initalacounts"));

		// The org is renamed after the first setup; a second open keeps that name and still holds
		// a single initalacounts row, so setup runs only once.
		Store.put("bos_org", "id", 100000L, "number", "100", "name", "Renamed");
		Host.open("bos_singleorginit");
		assertEquals("Renamed", Store.get("bos_org", 100000L).getString("name"));
		assertEquals(1, Store.find("bos_appparam", new QFilter("key", "=", "initalacounts")).size());
	}

	@Test
	void otherRunModesLeaveTheOrgAlone() {
		// No bos_runmode row is stored here, so the org keeps its name and no params are written.
		Host.open("bos_singleorginit");
		assertEquals("Root", Store.get("bos_org", 100000L).getString("name"));
		assertTrue(Store.find("bos_appparam").isEmpty());
	}
}
