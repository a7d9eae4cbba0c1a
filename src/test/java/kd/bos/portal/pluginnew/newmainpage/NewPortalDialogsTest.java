/*
 * Exercises the new-portal dialogs end to end through Host. Opening a form and running its client
 * callbacks decides which guide or tips child appears. Button clicks are then checked against the
 * rendered screen text. The user's choices are read back from the first saved
 * bos_user_params_config row. Setup seeds user 1 with firstlogin set and signs in as that user, so
 * the first visit gets the dialog and later opens are checked against what was saved.
 */
package kd.bos.portal.pluginnew.newmainpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class NewPortalDialogsTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann", "firstlogin", true);
		Host.login(1L);
	}

	/**
	 * Returns the latest child opened with the given form id, or null if there is none; reduce
	 * keeps the last match, so a guide reopened later in the same view is the one found.
	 */
	private static FormView child(FormView view, String formId) {
		return view.children.stream().filter(c -> c.param.getFormId().equals(formId)).reduce((a, b) -> b).orElse(null);
	}

	/**
	 * Reads only the first settings row, giving null until one has been saved.
	 */
	private static DynamicObject setting() {
		List<DynamicObject> rows = Store.find("bos_user_params_config");
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	void theGuideShowsOnTheFirstNewPortalVisitAndUseNowStartsIt() {
		FormView home = Host.open("home_page");
		// The guide child is looked up only after the client callbacks have run.
		Host.clientCallBacks(home);
		FormView guide = child(home, "bos_newportal_guide");
		String screen = Host.screen(guide);
		// The opening guide hides bar_ok, while the closing guide further down hides bar_usenow
		// instead.
		assertTrue(screen.contains("新门户使用指引") && screen.contains("hidden: bar_ok"), screen);
		Host.click(guide, "bar_usenow");
		assertTrue(guide.closed);
		assertTrue(Host.screen(guide).contains("action showGuide: {guideItems=[{offset"), Host.screen(guide));
		// Use-now stores both flags, which is why the second home_page open below shows no guide.
		assertTrue(setting().getBoolean("firstnewportal") && setting().getBoolean("usenewportal"));

		FormView again = Host.open("home_page");
		Host.clientCallBacks(again);
		assertEquals(null, child(again, "bos_newportal_guide"));
		// the client reports the last guide step: the closing guide shows only OK, which now saves the setting too
		Store.delete("bos_user_params_config", setting().getPkValue());
		// currentIndex equal to sum, 9 of 9, reports the last step, and the view answers by
		// opening the closing guide.
		Host.customEvent(again, "closeGuide", "closeGuide", "{\"currentIndex\":9,\"sum\":9}");
		FormView end = child(again, "bos_newportal_guide");
		assertTrue(Host.screen(end).contains("恭喜完成了所有新手引导") && Host.screen(end).contains("hidden: bar_usenow"));
		Host.click(end, "bar_ok");
		assertTrue(setting().getBoolean("firstnewportal"));
	}

	@Test
	void theOldPortalTellsOfTheNewOneUntilLaterIsChosen() {
		// The tips dialog is expected only once the public parameter newportal is "true".
		Store.put("bos_publicparam", "key", "newportal", "value", "true");
		FormView main = Host.open("pc_main_console");
		Host.clientCallBacks(main);
		FormView tips = child(main, "bos_newportal_tips");
		assertTrue(Host.screen(tips).contains("title=新体验，更贴心"), Host.screen(tips));
		Host.click(tips, "bar_later");
		// the first sign-in also gets the home page guide, once
		assertTrue(Host.screen(tips).contains("action showGuide"));
		// Choosing later also clears firstlogin on the user row, and the second console open shows
		// no tips.
		assertFalse(Store.get("bos_user", 1L).getBoolean("firstlogin"));
		FormView again = Host.open("pc_main_console");
		Host.clientCallBacks(again);
		assertEquals(null, child(again, "bos_newportal_tips"));
		// The tips view, though gone from the new console, still saves usenewportal and redirects
		// to home_page when use-now is clicked.
		Host.click(tips, "bar_usenow");
		assertTrue(setting().getBoolean("usenewportal"));
		assertTrue(Host.screen(tips).contains("?formId=home_page"), Host.screen(tips));
	}

	@Test
	void theTaskAndMessagePanelListsToDosAndUnreadMessagesAndOpensTheMessageCentre() {
		// The assertion below expects this content shown as "PO-7 waits...", without the leading
		// break and cut at the next one.
		Store.put("wf_task", "user", 1L, "title", "Approve PO-7", "content", "<br/>PO-7 waits<br/>since Monday", "time", new Date(), "handled", false);
		// A handled task is left out, so the to-do entry holds one row.
		Store.put("wf_task", "user", 1L, "title", "Done", "content", "x", "time", new Date(), "handled", true);
		Store.put("wf_msg_message", "user", 1L, "title", "Hello", "content", "Welcome", "createdate", new Date(), "read", false);
		Store.put("bos_devportal_bizapp", "id", "wf", "number", "wftask", "name", "Tasks", "alluserapp", true);
		FormView home = Host.open("home_page");
		Host.click(home, "taskandmsg");
		assertTrue(Host.screen(home).contains("action showSlideBill: {formId=bos_portal_taskandmsg}"));
		// The panel is opened with the home page as its root page, so its row click opens the
		// message centre as a tab of home.
		FormView panel = Host.open(new kd.bos.form.FormShowParameter() {
			{
				setFormId("bos_portal_taskandmsg");
				setRootPageId(home.getPageId());
			}
		});
		Host.clientCallBacks(panel);
		String screen = Host.screen(panel);
		assertTrue(screen.contains("entry notifyentity (1 rows)") && screen.contains("notification=PO-7 waits..."), screen);
		assertTrue(screen.contains("entry msgentity (1 rows)") && screen.contains("msgtitle=Hello"), screen);
		// Clicking the first to-do opens wf_msg_center with tabType 1 and the task's primary key
		// as messageId.
		Host.rowClick(panel, "notifyentity", 0);
		FormView centre = home.tabs.get(home.tabs.size() - 1);
		assertEquals("wf_msg_center", centre.param.getFormId());
		Map<?, ?> p = (Map<?, ?>) centre.param.getCustomParams().get("customparameters");
		assertEquals(1, p.get("tabType"));
		assertEquals(Store.find("wf_task").get(0).getPkValue(), p.get("messageId"));
		// The msgmore tab closes the slide panel.
		Host.itemClick(panel, "tabap", "msgmore");
		assertTrue(Host.screen(panel).contains("action showSlideBill: {close=true}"));
	}
}
