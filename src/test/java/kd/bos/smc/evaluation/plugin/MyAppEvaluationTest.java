/*
 * Tests the bos_smc_appevaluation form when it is opened from other forms through show. Opened
 * from the main console it rates the system; from a selected app tab it rates that tab's app; from
 * any other form it closes with a message. Scores are set by clicking icon controls and sent as an
 * ajax request. The response to that request closes the form and opens a tip form on the console.
 */
package kd.bos.smc.evaluation.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class MyAppEvaluationTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
	}

	/**
	 * Sets the form and app ids on a FormShowParameter, opens it from the given form and returns
	 * the child it opened; appId may be null.
	 */
	static FormView show(FormView from, String formId, String appId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setAppId(appId);
		from.showForm(p);
		return Host.lastChild(from);
	}

	@Test
	void systemIsRatedAndSubmittedFromTheHomePage() {
		FormView main = Host.open("pc_main_console");
		FormView view = show(main, "bos_smc_appevaluation", null);
		// Opened from the console home, appid takes this fixed value.
		assertEquals("2deb950100005dac", view.getModel().getValue("appid"));
		// The order matters: btnnext has to follow the overall score, because the detail scores
		// sit on the detailevaluation panel that it shows.
		for (String key : new String[] { "vectorap2", "btnnext", "vectorap13", "vectorap_l24", "vectorap31", "vectorap45" }) {
			Host.click(view, key);
		}
		String screen = Host.screen(view);
		assertTrue(screen.contains("appscore=4") && screen.contains("function=3") && screen.contains("learnability=4")
				&& screen.contains("design=1") && screen.contains("efficienty=5"), screen);
		assertTrue(screen.contains("hidden: evaluation") && screen.contains("shown: detailevaluation"), screen);
		Host.click(view, "btnsubmit");
		Map<String, Object> request = view.getControl("clientajaxap2").getState();
		// Submit does not close the form. It fills clientajaxap2 with the log request, and only
		// Host.ajaxResponse closes the form and opens the tip form.
		assertTrue(((String) request.get("url")).startsWith("//log-api.example/kdcs/userlog/log/json?client_id="), request.toString());
		assertTrue(request.get("data").toString().contains("\\\"function_score\\\":\\\"3\\\""), request.toString());
		Host.ajaxResponse(view, "clientajaxap2");
		assertTrue(view.closed);
		assertTrue(Host.screen(main).contains("opened bos_voc_evaluationtip (Modal)"), Host.screen(main));
	}

	@Test
	void elsewhereThanTheHomePageItTellsAndCloses() {
		FormView view = show(Host.open("app_homepage"), "bos_smc_appevaluation", null);
		assertTrue(view.closed);
		assertTrue(Host.screen(view).contains("message: 请到门户首页中进行评价。"));
	}

	@Test
	void appTabRatesTheAppOfThatTab() {
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "hrcloud");
		Store.put("bos_devportal_bizapp", "id", "app1", "number", "hrapp", "name", "HR", "image", "hr.png", "bizcloud", "c1");
		FormView main = Host.open("pc_main_console");
		// Selecting the app page's tab makes it current, so the evaluation shows that app's name,
		// cloud number and image.
		Host.selectTab(main, "tabap", show(main, "app_homepage", "app1").getPageId());
		FormView view = show(main, "bos_smc_appevaluation", null);
		assertEquals("HR", view.getModel().getValue("appname"));
		assertEquals("hrcloud", view.getModel().getValue("cloudname"));
		assertEquals("hr.png", view.getControl("appimage").getState().get("url"));
	}

	@Test
	void nextAndSubmitAskForTheMissingScores() {
		FormView view = show(Host.open("pc_main_console"), "bos_smc_appevaluation", null);
		// Next without an overall score and submit without detail scores each show a tip; labelap5
		// sets appscore to 1 in between, and btnlast returns to the first panel.
		Host.click(view, "btnnext");
		Host.click(view, "labelap5");
		Host.click(view, "btnsubmit");
		String screen = Host.screen(view);
		assertTrue(screen.contains("tip: 请选择一个评价。") && screen.contains("tip: 请先给出评价再提交。") && screen.contains("appscore=1"), screen);
		Host.click(view, "btnlast");
		assertTrue(Host.screen(view).contains("shown: evaluation"));
	}
}
