/*
 * Covers smaller portal settings. The recent-apps cache keeps seven entries, newest first.
 * Switching back to the old portal saves the choice, reloads the console and leaves a bos_msg_sent
 * row for the user's other pages. Login page config is stored per key and language, with the logo
 * chosen by the tenant property. Version info, the chat-edition checks and the broadcast of a
 * pushed form to websocket sessions are also covered. Setup signs in user 1, and rc, the request
 * context from login, gives the session id used for the websocket rows.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.plugin.yzj.BaseYZJPlugin;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;

class PortalSettingsTest {
	private RequestContext rc;

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann");
		rc = Host.login(1L);
	}

	@Test
	void recentlyUsedAppsKeepTheLastSevenNewestFirst() {
		// The cache is null before any put.
		assertNull(MyCurrentAppUtil.getMyCurrentAppCache());
		// Nine puts with a2 twice: the repeat moves a2 to the front instead of adding a copy, and
		// of eight distinct apps the oldest, a1, is dropped to keep seven.
		for (String app : new String[] { "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a2" }) {
			MyCurrentAppUtil.putMyCurrentAppCache(app);
		}
		assertEquals(List.of("a2", "a8", "a7", "a6", "a5", "a4", "a3"), MyCurrentAppUtil.getMyCurrentAppCache());
	}

	@Test
	void switchingToTheOldPortalSavesTheChoiceReloadsAndWarnsTheUsersOtherPages() {
		Store.put("bos_publicparam", "key", "newportal", "value", "true");
		assertTrue(ParameterService.isSupportNewPortal());
		// Two websocket rows share the current session, standing for other open pages of the same
		// user.
		Store.put("bos_websocket", "wsid", "p1", "sessionid", rc.getGlobalSessionId(), "accountid", "100", "userid", "1");
		Store.put("bos_websocket", "wsid", "p2", "sessionid", rc.getGlobalSessionId(), "accountid", "100", "userid", "1");
		FormView main = Host.open("pc_main_console");
		// With false, refreshPortal turns new-portal support off, reloads pc_main_console and
		// sends the message checked below.
		NewPortalUtils.refreshPortal(main, false);
		assertFalse(ParameterService.isSupportNewPortal());
		assertTrue(Host.screen(main).contains("?formId=pc_main_console"), Host.screen(main));
		assertEquals("温馨提醒", Store.find("bos_msg_sent").get(0).getString("title"));
	}

	@Test
	void loginPageConfigIsStoredPerLanguageAndGivesTheLogo() {
		BasLoginConfigServiceImpl service = new BasLoginConfigServiceImpl();
		BasLoginConfigParam p = new BasLoginConfigParam();
		p.setKey("_tenant_login_config_values_");
		p.setLocaleid("zh_CN");
		p.setIsSynCommon("0");
		p.setValue("{\"lefttoplogoimg\":\"/img/a.png\"}");
		service.saveOrUpdate(p);
		p.setValue("{\"lefttoplogoimg\":\"/img/b.png\"}");
		// Saving again with the same key and locale updates the existing row, so the table holds
		// one.
		service.saveOrUpdate(p);
		assertEquals(1, (int) DB.query(DBRoute.basedata, "select count(1) from t_bas_login_config", rs -> rs.next() ? rs.getInt(1) : 0));
		// not enabled for the tenant: the management centre's value
		LoginMCServiceUtil.saveMcData("_tenant_login_config_values_", "{\"lefttoplogoimg\":\"/img/mc.png\"}");
		assertEquals("{\"lefttoplogoimg\":\"/img/mc.png\"}", LoginConfigUtils.getLoginConfigValue(service, "_tenant_login_config_values_"));
		// Once enable_dataCenter_loginPage is true for the tenant, the logo comes from the
		// tenant's own config, /img/b.png from the second save.
		Store.put("bos_tenantproperty", "tenantid", "tenant", "key", "enable_dataCenter_loginPage", "value", "true");
		assertEquals("/img/b.png", LogoUtils.getLoginConfigLogo());
		assertEquals("/images/pc/other/logo_ccs_cn_242_72.png", LogoUtils.getDefaultLogo());
	}

	@Test
	void versionInfoIsThePlatformsAndTheNewestIndustryVersion() {
		// The other row is not counted, and of the two constellation rows only constellation_hr is
		// returned, after the platform's 5.0.
		Object[][] rows = { { "v1", "cosmic_bos", "5.0" }, { "v2", "constellation_fi", "1.2" }, { "v3", "constellation_hr", "1.9" }, { "v4", "other", "9" } };
		for (Object[] r : rows) {
			DB.execute(DBRoute.meta, "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values (?,?,?,?)",
					new Object[] { r[0], r[1], r[2], new Date() });
		}
		assertEquals(2, VersionService.getVersionCount());
		assertEquals("5.0", VersionService.getVersionInfos().get(0).getVersion());
		assertEquals("constellation_hr", VersionService.getVersionInfos().get(1).getProductNumber());
	}

	@Test
	void theEnterpriseChatEditionNeedsItsLicenceAndItsSettings() {
		// isyzjspecialversion alone turns on the setting but not the edition, and getYzjUrl gives
		// an empty string meanwhile.
		Store.put("bos_appparam", "appid", "83bfebc8000037ac", "key", "isyzjspecialversion", "value", true);
		Store.put("bos_appparam", "appid", "83bfebc8000037ac", "key", "syunzhijiaapphost", "value", "https://yzj.example");
		assertTrue(YZJSpecialEditionUtils.isOpenYunzhiJiaSetting());
		assertFalse(YZJSpecialEditionUtils.isYunZhiJiaEdition());
		assertEquals("", BaseYZJPlugin.getYzjUrl("portal"));
		// While the four keys below are unset the check returns a message starting with 打开失败; once
		// they are all set it returns an empty string.
		assertTrue(YZJSpecialEditionUtils.isMissYzjParams().startsWith("打开失败"));
		for (String key : new String[] { "syzjappid", "syzjappsecret", "sconsumerkey", "sconsumersecret" }) {
			Store.put("bos_appparam", "appid", "83bfebc8000037ac", "key", key, "value", "x");
		}
		assertEquals("", YZJSpecialEditionUtils.isMissYzjParams());
	}

	@Test
	void aPushedFormReachesEveryOnlineUsersSession() {
		// An expiry a minute ahead keeps user 2 counted as online.
		Date later = new Date(System.currentTimeMillis() + 60000);
		Store.put("bos_smc_onlineuser_base", "userid", "2", "client", "web", "expiredtime", later);
		Store.put("bos_websocket", "wsid", "w1", "sessionid", "s1", "accountid", "100", "userid", "1");
		Store.put("bos_websocket", "wsid", "w2", "sessionid", "s2", "accountid", "100", "userid", "2");
		// One push per websocket session, the first to s1, each body carrying a showForm action
		// and the text.
		MessagePushUtils.sendMessage("Maintenance at 8", "bos_portal_msgpush");
		List<kd.bos.dataentity.entity.DynamicObject> pushed = Store.find("bos_pushmessage");
		assertEquals(2, pushed.size());
		assertEquals("s1", pushed.get(0).getString("target"));
		assertTrue(pushed.get(1).getString("body").contains("\"a\":\"showForm\""));
		assertTrue(pushed.get(1).getString("body").contains("Maintenance at 8"));
	}
}
