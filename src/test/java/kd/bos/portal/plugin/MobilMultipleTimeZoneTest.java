/*
 * Tests the mobile time zone form. setUp logs in user 1 on the mobile client and stores three
 * zones, with Asia/Shanghai and Asia/Tokyo enabled and Europe/London disabled. Opening the form
 * sends a timeZoneLocate action, and Host.timeZoneLocated feeds back the zone id the client found.
 * The form then compares it with the user's saved mobiletimezone in inte_usertimezone and asks,
 * saves without asking or reports a missing zone.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class MobilMultipleTimeZoneTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L).setClient("mobile");
		Store.put("inte_timezone", "id", 1L, "number", "Asia/Shanghai", "enable", "1");
		Store.put("inte_timezone", "id", 2L, "number", "Asia/Tokyo", "enable", "1");
		Store.put("inte_timezone", "id", 3L, "number", "Europe/London", "enable", "0");
	}

	private static DynamicObject mobileZone() {
		// Reads user 1's first inte_usertimezone row and its mobiletimezone reference; it throws
		// if no row was saved.
		return Store.find("inte_usertimezone", new QFilter("user", "=", 1L)).get(0).getDynamicObject("mobiletimezone");
	}

	@Test
	void differentClientZoneAsksAndSavesTheAnswer() {
		Store.put("inte_usertimezone", "user", 1L, "mobiletimezone", 1L);
		FormView view = Host.open("bos_mobiletimezone");
		assertTrue(Host.screen(view).contains("action timeZoneLocate"), Host.screen(view));
		Host.timeZoneLocated(view, "Asia/Tokyo");
		// Asia/Tokyo is GMT+09:00 and differs from the saved Asia/Shanghai, so the form asks with
		// that offset.
		assertTrue(Host.screen(view).contains("检测到当前时区为GMT+09:00，是否切换为该时区？"), Host.screen(view));
		Host.confirm(view, MessageBoxResult.Yes);
		assertEquals("Asia/Tokyo", mobileZone().getString("number"));
	}

	@Test
	void cancelKeepsTheSavedZone() {
		Store.put("inte_usertimezone", "user", 1L, "mobiletimezone", 1L);
		FormView view = Host.open("bos_mobiletimezone");
		Host.timeZoneLocated(view, "Asia/Tokyo");
		Host.confirm(view, MessageBoxResult.Cancel);
		assertEquals("Asia/Shanghai", mobileZone().getString("number"));
	}

	@Test
	void unknownZoneIsReplacedByAnEnabledOneOfTheSameOffsetAndSavedWithoutAsking() {
		FormView view = Host.open("bos_mobiletimezone");
		// Asia/Seoul is not stored but shares GMT+09:00 with the enabled Asia/Tokyo, so Tokyo is
		// saved without a confirm.
		Host.timeZoneLocated(view, "Asia/Seoul");
		assertNull(view.pendingConfirm);
		assertEquals("Asia/Tokyo", mobileZone().getString("number"));
	}

	@Test
	void zoneWithoutEnabledEquivalentIsReported() {
		FormView view = Host.open("bos_mobiletimezone");
		// No enabled stored zone has Caracas's offset, so the message names the zone and no user
		// row is written.
		Host.timeZoneLocated(view, "America/Caracas");
		assertTrue(Host.screen(view).contains("时区在系统中不存在，请联系管理员添加:America/Caracas"), Host.screen(view));
		assertTrue(Store.find("inte_usertimezone").isEmpty());
	}

	@Test
	void webClientIsNotAsked() {
		// Logging in again as the web client replaces setUp's mobile login, and no confirm is
		// shown.
		Host.login(1L).setClient("web");
		FormView view = Host.open("bos_mobiletimezone");
		Host.timeZoneLocated(view, "Asia/Tokyo");
		assertFalse(Host.screen(view).contains("confirm"));
	}
}
