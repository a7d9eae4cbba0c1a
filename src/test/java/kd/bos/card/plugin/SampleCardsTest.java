/*
 * Opens each sample home-page card as the admin user and checks the rendered screen text. Each
 * card must show a chart control whose text holds an expected title and a data fragment. The
 * carousel card is checked under English, where it must send its items and use the sample image.
 */
package kd.bos.card.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

class SampleCardsTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
	}

	@Test
	void eachSampleCardDrawsItsChartOnOpen() {
		// Each row holds a form id, a quoted title expected in the chart, and a data fragment;
		// rows that give only "series=" or "data=" just check that some series or data was
		// written.
		String[][] cards = { { "card_contracttrend", "'合同趋势'", "10.0, 8.0" }, { "card_creditranking", "'收款'", "2600, 2700" },
				{ "card_efficiencyranking", "'人均效率'", "data=" }, { "card_expensesranking", "series=", "data=" },
				{ "card_expensesranking2", "'结算费用'", "funcPath" }, { "card_settlementranking", "'结算'", "data=" },
				{ "card_profitandloss", "'集团损益'", "max=60" }, { "card_profitandloss2", "'2018年8月'", "7000.0" },
				{ "card_expensepie", "'报表总额'", "差旅=400" } };
		for (String[] card : cards) {
			String screen = Host.screen(Host.open(card[0]));
			assertTrue(screen.contains("control handlechart:") && screen.contains(card[1]) && screen.contains(card[2]), screen);
			// Only the expense pie must hide vectorap; for every other card the second operand
			// makes this assertion pass.
			assertTrue(screen.contains("hidden: vectorap") || !card[0].equals("card_expensepie"), screen);
		}
		assertTrue(Host.screen(Host.open("card_template")).contains("hidden: vectorap"));
		FormView pie = Host.open("card_expensepie");
		assertTrue(Host.screen(pie).contains("¥2,000"), Host.screen(pie));
	}

	@Test
	void carouselSendsItsItemsAndOtherLanguagesGetTheSampleImage() {
		// Logs in again with account 100, tenant "tenant" and en_US, so the carousel renders in a
		// language other than the default.
		Host.login(1L, "100", "tenant", Lang.en_US);
		String screen = Host.screen(Host.open("card_carousel"));
		assertTrue(screen.contains("action u:") && screen.contains("lbtap") && screen.contains("/private/player.png"), screen);
		assertTrue(screen.contains("biaoqian_sample.png"), screen);
	}
}
