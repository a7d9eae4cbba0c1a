/*
 * Opens the open platform home page and checks that its last child shows the open_apiservice list,
 * targeted at the flexpanelap_openapphome panel.
 */
package kd.bos.portal.open;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class AppHomePluginTest {
	@Test
	void theOpenPlatformHomeShowsTheApiServiceListInItsPanel() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann");
		Host.login(1L);
		FormView home = Host.open("open_apphome");
		ListShowParameter list = (ListShowParameter) Host.lastChild(home).getFormShowParameter();
		assertEquals("open_apiservice", list.getBillFormId());
		assertEquals("flexpanelap_openapphome", list.getOpenStyle().getTargetKey());
	}
}
