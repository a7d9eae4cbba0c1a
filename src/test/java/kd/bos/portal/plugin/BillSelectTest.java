/*
 * Tests the bill selection form over testext_bill. setUp logs in user 1 and stores bill 11 (status
 * A) and bill 12 (status C). Each test opens the form with that entity and uses its child list and
 * toolbar, then checks whether the form closed and what it returned.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.mvc.form.FormView;

class BillSelectTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("testext_bill", "id", 11L, "number", "B-1", "status", "A");
		Store.put("testext_bill", "id", 12L, "number", "B-2", "status", "C");
	}

	@Test
	void pickedBillIsReturned() {
		FormView view = Host.open("bos_billselect", Map.of("entity", "testext_bill"));
		FormView list = Host.lastChild(view);
		assertTrue(Host.screen(list).contains("B-2"), Host.screen(list));
		// Selecting the row with id 12 lets confirm close the form, which returns the id as the
		// string "12", not as a Long.
		Host.selectRows(list, 12L);
		Host.itemClick(view, "toolbarap", "confirm");
		assertTrue(view.closed);
		assertEquals("12", view.returnData);
	}

	@Test
	void confirmWithoutSelectionKeepsTheFormOpen() {
		FormView view = Host.open("bos_billselect", Map.of("entity", "testext_bill"));
		// With no row picked, confirm leaves the form open and shows a tip instead of returning.
		Host.itemClick(view, "toolbarap", "confirm");
		assertFalse(view.closed);
		assertTrue(Host.screen(view).contains("tip: 请选择一条单据!"), Host.screen(view));
	}
}
