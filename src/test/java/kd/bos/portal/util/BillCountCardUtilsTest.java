/*
 * Checks BillCountCardUtils against filter scheme s1, which keeps the status C rows of
 * portal_demobill. COUNT gives 2, for rows a and b. SUM over amount gives 10 + 2.5 = 12.5. The
 * value stays cached for the card until a call asks for a refresh, and once the scheme row is
 * deleted the result carries error code SCHEMEDELETE instead of a count.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountRst;

class BillCountCardUtilsTest {
	@Test
	void countsOrSumsTheSchemesRowsCachedUntilRefreshedAndTellsADeletedScheme() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann");
		Host.login(1L);
		Store.put("portal_demobill", "name", "a", "status", "C", "amount", 10);
		Store.put("portal_demobill", "name", "b", "status", "C", "amount", 2.5);
		Store.put("portal_demobill", "name", "c", "status", "A", "amount", 7);
		DB.execute(DBRoute.basedata, "insert into T_BAS_FILTERSCHEME (FSCHEMEID, FFORMID, FFILTERCONTENT) values (?,?,?)",
				new Object[] { "s1", "portal_demobill", "[{\"field\":\"status\",\"cp\":\"=\",\"value\":\"C\"}]" });
		FormView card = Host.open("pc_main_console");
		// The card map names the entity, the scheme id and the field to sum.
		BillCountCardUtils counts = new BillCountCardUtils(card, card.getPageCache(), card.getModel(), LogFactory.getLog(getClass()));
		Map<String, String> cardMap = new HashMap<>();
		cardMap.put("entityid", "portal_demobill");
		cardMap.put("filterschema", "s1");
		cardMap.put("sumfield", "amount");
		// Counts come back as strings, so SUM renders 12.5 and COUNT renders 2.
		assertEquals("2", counts.getBillCountWithCache(cardMap, false, CardCountType.COUNT).getCount());
		assertEquals("12.5", counts.getBillCountWithCache(cardMap, false, CardCountType.SUM).getCount());
		// Row d makes a third C row, yet without refresh the cached 2 is still returned.
		Store.put("portal_demobill", "name", "d", "status", "C", "amount", 1);
		assertEquals("2", counts.getBillCountWithCache(cardMap, false, CardCountType.COUNT).getCount());
		// Passing true re-reads the rows, giving 3 with no error code.
		CountRst fresh = counts.getBillCountWithCache(cardMap, true, CardCountType.COUNT);
		assertEquals("3", fresh.getCount());
		assertNull(fresh.getErrorCode());

		DB.execute(DBRoute.basedata, "delete from T_BAS_FILTERSCHEME where FSCHEMEID = ?", new Object[] { "s1" });
		assertEquals("SCHEMEDELETE", counts.getBillCountWithCache(cardMap, true, CardCountType.COUNT).getErrorCode());
	}
}
