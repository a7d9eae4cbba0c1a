/*
 * Tests the bos_appstarted form, which fills its tabs by searching the knowledge service at the
 * address held in the knowledge.server.url property. setUp publishes three entries to that
 * service, two for app a1 and one for a2, so the a1 form must show only the first two. The first
 * tab is filled when the form opens. The remaining tabs come through client callbacks, which
 * Host.clientCallBacks runs.
 */
package kd.bos.sysint.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.util.HttpClientUtils;

class AppStartedTest {
	@BeforeEach
	void setUp() throws Exception {
		Host.reset();
		OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "SYS");
		Store.put("bos_devportal_bizapp", "id", "a1", "number", "bos", "name", new LocaleString("Base"), "bizcloud", "c1");
		publish("Intro course", "Course", "a1", "AppIntroduction");
		publish("Guide article", "Article", "a1", "OperatingGuide");
		publish("Other app guide", "Article", "a2", "OperatingGuide");
	}

	/** The knowledge service's editors publish an entry. */
	private static void publish(String title, String type, String module, String label) throws Exception {
		// Builds the JSON by string concatenation, so titles must not contain quotes; the first
		// label chooses the tab, and supports shows up as the like count.
		HttpClientUtils.postjson(System.getProperty("knowledge.server.url") + "/entry", null, "{\"title\":\"" + title
				+ "\",\"entity-type\":\"" + type + "\",\"domain\":\"SYS\",\"module\":\"" + module + "\",\"labels\":[\"" + label
				+ "\",\"GettingStarted\"],\"supports\":3,\"content\":\"<b>" + title + "</b> text\"}");
	}

	private static FormView open() {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_appstarted");
		p.setAppId("a1");
		return Host.open(p);
	}

	@Test
	void tabsAreFilledFromTheKnowledgeSearch() {
		FormView view = open();
		String first = Host.screen(view);
		assertTrue(first.contains("title=Intro course") && first.contains("name=admin") && first.contains("name=Base"), first);
		assertTrue(first.contains("content=Intro course text"), first);
		Host.clientCallBacks(view);
		String all = Host.screen(view);
		assertEquals(6, view.actions.size(), all);
		// Takes the action for the OperatingGuide tab, which must carry the guide article, the
		// article type name and the like count of 3.
		String guide = view.actions.stream().filter(a -> a.contains("code=OperatingGuide")).findFirst().get();
		assertTrue(guide.contains("title=Guide article") && guide.contains("typeName=文章") && guide.contains("like=3"), guide);
		assertFalse(all.contains("Other app guide"), all);
	}

	@Test
	void unreachableServiceStopsTheTabRequests() {
		// Points the service at a path that does not answer: the form reports errcode 2 and queues
		// no callbacks. Calling start again in finally lets later tests reach the working service.
		System.setProperty("knowledge.server.url", OutsideServer.start() + "/gone");
		try {
			FormView view = open();
			assertTrue(Host.screen(view).contains("errcode=2"), Host.screen(view));
			assertTrue(view.clientCallBacks.isEmpty());
		} finally {
			OutsideServer.start();
		}
	}
}
