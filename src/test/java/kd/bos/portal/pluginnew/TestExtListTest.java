/*
 * Checks that opening the testext_list list with a test-status parameter shows only bills of that
 * status and passes the same parameter to the bill opened by double-clicking a row. An unrelated
 * parameter neither filters the list nor reaches the bill. setUp resets Host and Store, logs in
 * user 1 and seeds bills B-1 (status A) and B-2 (status C) before each test.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.mvc.form.FormView;

class TestExtListTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("testext_bill", "id", 11L, "number", "B-1", "status", "A");
		Store.put("testext_bill", "id", 12L, "number", "B-2", "status", "C");
	}

	@Test
	void testParameterFiltersTheListAndReachesTheBill() {
		FormView list = Host.open("testext_list", Map.of("test-status", "C"));
		String screen = Host.screen(list);
		assertTrue(screen.contains("B-2"), screen);
		assertFalse(screen.contains("B-1"), screen);
		FormView bill = Host.listRowDoubleClick(list, 12L);
		assertEquals("C", bill.param.getCustomParam("test-status"));
		assertEquals("B-2", bill.getModel().getValue("number"));
	}

	@Test
	void withoutTestParameterTheListIsUnfiltered() {
		FormView list = Host.open("testext_list", Map.of("other", "C"));
		String screen = Host.screen(list);
		assertTrue(screen.contains("B-1") && screen.contains("B-2"), screen);
		// Only the test parameter is forwarded, so other is absent on the bill opened from row 11.
		assertNull(Host.listRowDoubleClick(list, 11L).param.getCustomParam("other"));
	}
}
