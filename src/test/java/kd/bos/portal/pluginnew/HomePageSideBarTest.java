/*
 * Tests the home page's side bar through the Host harness. setUp seeds a user, an app with one
 * menu, an enabled team-work parameter and a demo bill, logs in, and opens the home page as page
 * root1. The first test opens the bill inside the app, clicks six side-bar keys in turn and then
 * reads the accumulated screen for each resulting client action or modal form. The second test
 * opens the share form directly and checks the stored link rows, their expiry, the refreshed link
 * and the copy and send buttons.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.util.OpenPageUtils;

class HomePageSideBarTest {
	private FormView home;

	@BeforeEach
	void setUp() {
		Host.reset();
		OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", new OrmLocaleValue("Ann"));
		Store.put("bos_formmeta", "id", "f1", "number", "bos_portal_apphome", "bizappid", "a1");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "gl", "name", "Ledger", "mainformid", "f1", "alluserapp", true);
		Store.put("bos_devportal_appmenu", "id", "m1", "bizappid", "a1", "name", "Vouchers", "formid", "portal_demobill");
		Store.put("dc_account", "accountid", "100", "tenantid", "tenant");
		// The dc_account row and this parameter share accountid 100; the first test expects
		// showTeamWork=true on the side bar.
		Store.put("bos_commonparameter", "accountid", "100", "key", "is_enable_team_work", "value", true);
		Store.put("portal_demobill", "id", 77L, "billno", "B-7");
		Host.login(1L);
		FormShowParameter p = new FormShowParameter();
		p.setFormId("home_page");
		// Child page ids are built on this id: tab glroot1 is app number gl followed by root1, and
		// m1root1 is menu id m1 followed by root1.
		p.setPageId("root1");
		home = Host.open(p);
	}

	/**
	 * Builds the event payload the side bar receives: a one-entry map whose controlKey names the
	 * clicked entry.
	 */
	private static Map<String, Object> key(String controlKey) {
		Map<String, Object> m = new HashMap<>();
		m.put("controlKey", controlKey);
		return m;
	}

	@Test
	void theSideBarGivesHelpTeamWorkInsightShareGuideAndShortcuts() {
		assertTrue(Host.screen(home).contains("homepagesidebarap: {showHelp=true, showTeamWork=true, showInsight=true}"), Host.screen(home));
		Map<String, Object> bill = new HashMap<>();
		bill.put("pkId", 77L);
		// Opens menu m1 of app gl with pkId 77, so the active page shows demo bill 77; the share
		// and insight checks below expect 77 in their data.
		OpenPageUtils.openApp("gl", "m1", bill, home);
		// The app tab has to be selected before its menu tab, so that m1root1 is the current page
		// the help action reports as pageId.
		Host.selectTab(home, "tabap", "glroot1");
		Host.selectTab(Host.view("glroot1"), "_submaintab_", "m1root1");
		// All six clicks go to the same home view and the screen keeps every output, so the checks
		// run only once, after the loop.
		for (String k : new String[] { "pageHelp", "pageTeamWork", "pageInsight", "clickShare", "newGuide", "shortcutsSetting" }) {
			Host.sideBarClick(home, "homepagesidebarap", key(k));
		}
		String screen = Host.screen(home);
		assertTrue(screen.contains("action showHotQuestion: {data=") && screen.contains("pageId=m1root1"), screen);
		// The bill link carries pkId 77 and formId portal_demobill, and the auth code begins with
		// the same pk.
		assertTrue(screen.contains("billLink=http://127.0.0.1:8080/portal/index.html?pkId=77&formId=portal_demobill") && screen.contains("authCode=77,"), screen);
		assertTrue(screen.contains("action showInsight: {formId=idi_float_layer") && screen.contains("data={bizDataId=77, entityNumber=portal_demobill}"), screen);
		assertTrue(screen.contains("opened bos_share_form (Modal)") && screen.contains("opened bos_newportal_guide (Modal)")
				&& screen.contains("opened bos_advancesetting (Modal)"), screen);
	}

	@Test
	void theShareFormBuildsALinkValidForItsHours() {
		Map<String, Object> info = new HashMap<>();
		info.put("shareFormId", "portal_demobill");
		info.put("sharePkId", "77");
		info.put("shareBillName", "Demo bill-B-7");
		// Opening with the three share keys writes a bos_shareurl row at once; the title is the
		// bill name followed by a fixed suffix.
		FormView share = Host.open("bos_share_form", info);
		String url = (String) share.model.getValue("url");
		assertEquals("Demo bill-B-7的分享链接：", share.model.getValue("title"));
		long left = Store.find("bos_shareurl").get(0).getDate("expire").getTime() - System.currentTimeMillis();
		// The default validity puts the expiry between 23 and 24 hours ahead; the lower bound
		// leaves an hour of slack for test run time.
		assertTrue(left > 23 * 3600_000L && left <= 24 * 3600_000L, String.valueOf(left));
		Host.click(share, "btnok");
		assertTrue(Host.screen(share).contains("action shareFormToYZJ: {data={content=" + url + "}"), Host.screen(share));
		// A validtime of 1.5 hours is 5,400,000 ms, and the check accepts 5,000,000 to 5,400,000
		// ms left; refreshing adds a second row instead of updating the first.
		Host.setValue(share, "validtime", "1.5");
		Host.click(share, "refreshurl");
		assertEquals(2, Store.find("bos_shareurl").size());
		left = Store.find("bos_shareurl").get(1).getDate("expire").getTime() - System.currentTimeMillis();
		assertTrue(left > 5000_000L && left <= 5400_000L, String.valueOf(left));
		// Cancel copies the current link, which after the refresh differs from the url read at
		// open.
		Host.click(share, "btncancel");
		assertTrue(Host.screen(share).contains("action copyLocal: {data={content=" + share.model.getValue("url") + "}"), Host.screen(share));
		assertTrue(!url.equals(share.model.getValue("url")));
		// with nothing to share there is no link
		FormView empty = Host.open("bos_share_form", new HashMap<>(Map.of("x", "y")));
		Host.click(empty, "btncancel");
		assertTrue(Host.screen(empty).contains("tip: 链接不存在"));
	}
}
