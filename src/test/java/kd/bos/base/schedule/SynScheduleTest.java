/*
 * Runs the user-sync scheduled tasks through the host and reads the type of each bos_usersync_log
 * record in order. Running the three schedules logs "ding", "wxqyh" and "ding", so the Welink task
 * logs the same type as the DingTalk one. The second test shows that the DingTalk sync switches to
 * email mode only through the tenant-named login-type property.
 */
package kd.bos.base.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;

class SynScheduleTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Host.login(1L);
	}

	@AfterEach
	void tearDown() {
		// Clears the tenant property after each test so a set value cannot leak into later tests.
		System.clearProperty("tenant_dingding_login_type");
	}

	private static List<String> syncsRun() {
		return Store.find("bos_usersync_log").stream().map(r -> r.getString("type")).collect(Collectors.toList());
	}

	@Test
	void scheduledSyncsRunTheirUserSync() {
		Host.runTask(SynDingSchedule.class, null);
		Host.runTask(SynWxqyhSchedule.class, null);
		Host.runTask(SynWelinkSchedule.class, null);
		assertEquals(List.of("ding", "wxqyh", "ding"), syncsRun());
	}

	@Test
	void dingSyncUsesEmailModeSetForTheTenant() {
		// The upper-case value "EMAIL" still selects email mode, so the comparison ignores case.
		System.setProperty("tenant_dingding_login_type", "EMAIL");
		Host.runTask(SynDingSchedule.class, null);
		// A property for another tenant saying email has no effect while the tenant's own value is
		// phone.
		System.setProperty("other_dingding_login_type", "email");
		System.setProperty("tenant_dingding_login_type", "phone");
		Host.runTask(SynDingSchedule.class, null);
		// Cleared here because tearDown only clears the tenant-named property.
		System.clearProperty("other_dingding_login_type");
		assertEquals(List.of("dingemail", "ding"), syncsRun());
	}
}
