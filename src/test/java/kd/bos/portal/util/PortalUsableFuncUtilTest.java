/*
 * Checks which apps PortalUsableFuncUtil offers user 1 and in what order. The apps are seeded in
 * cloud c1 with role grants, all-user flags, a user type, a blacklist entry and a gated-launch
 * group, and the expected list is gl, hr, gr. Later steps store a tenant scheme under user 0 and a
 * user scheme under user 1, each as a diff XML against the base scheme. The user scheme then
 * overrides the tenant one for USERSCHEME, while FACTORYSCHEME keeps the seeded order.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.model.PersonalSchemaAppInfo;
import kd.bos.portal.model.PersonalSchemaInfo;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class PortalUsableFuncUtilTest {
	/**
	 * Built without a view; the second test builds one with a view to see the tip.
	 */
	private final PortalUsableFuncUtil util = new PortalUsableFuncUtil(LogFactory.getLog(getClass()));

	/**
	 * seq sets the order, userType is compared with the user's usertype "1", and allUser marks an
	 * app open to every user.
	 */
	private static void app(String id, String number, int seq, String userType, boolean allUser) {
		Store.put("bos_devportal_bizapp", "id", id, "number", number, "name", number, "bizcloud", "c1", "seq", seq, "usertype", userType,
				"alluserapp", allUser);
	}

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "Ann", "usertype", "1");
		Store.put("bos_devportal_bizcloud", "id", "c1", "number", "fi", "name", "Finance", "seq", 1);
		app("a1", "gl", 1, "1", false);
		app("a2", "ap", 2, "1", false);
		app("a3", "hr", 3, "1", true);
		app("a4", "crm", 4, "2", false);
		app("a5", "bl", 5, "1", true);
		app("a6", "gr", 6, "1", false);
		app("a7", "ladder", 7, "1", true);
		DynamicObject role = Store.put("perm_role", "id", 7L);
		Store.put("perm_userrole", "user", 1L, "role", role);
		// Only a1, a4 and a6 are granted; a4 (crm) still drops out because its user type is 2.
		for (String a : new String[] { "a1", "a4", "a6" }) {
			Store.put("perm_roleperm", "role", role, "bizapp", a);
		}
		// a5 is an all-user app, but the blacklist keeps it out.
		Store.put("perm_allusrappblacklist", "bizapp", "a5");
		// Gated-launch group g1 lists a6 for user 1, so gr is offered alongside its grant.
		DynamicObject gray = Store.create("gated_launch_user_app");
		gray.set("version", "g1");
		gray.set("appids", "a6");
		DynamicObject user = Store.create("bos_user");
		user.set("id", 1L);
		gray.getDynamicObjectCollection("user").add(user);
		Store.save(gray);
		Host.login(1L);
	}

	/**
	 * Flattens the groups into app numbers, skipping entries that carry iscloud.
	 */
	private static List<String> numbers(JSONArray groups) {
		List<String> out = new ArrayList<>();
		for (Object g : groups) {
			for (Object o : (JSONArray) g) {
				if (((JSONObject) o).get("iscloud") == null) {
					out.add(((JSONObject) o).getString("number"));
				}
			}
		}
		return out;
	}

	@Test
	void aUserSeesPermittedAppsOfHisTypeAllUserAppsAndHisGrayAppsInHisOwnOrder() {
		assertEquals(List.of("gl", "hr", "gr"), numbers(util.getAppsFilters(true, AppSchemeType.USERSCHEME)));
		assertEquals(new TreeSet<>(List.of("gl", "hr", "gr")), new TreeSet<>(util.getUserHasPerAppNumbers()));

		// the tenant's default scheme, then the user's own scheme, each stored as a difference from the apps
		PersonalSchemaTemplateUtil schemes = new PersonalSchemaTemplateUtil();
		String apps = util.getAllAppsInSystem().toJSONString();
		PersonalSchemaInfo base = schemes.getPersonalSchemaInfo(apps);
		PersonalSchemaInfo tenant = schemes.getPersonalSchemaInfo(apps);
		// gl at seq 9 in the tenant scheme moves behind hr.
		seq(tenant, "a1", 9);
		UserConfigServiceHelper.setSetting(0L, "tenantPersonalList", schemes.buildDiffXml(tenant, base, true));
		assertEquals(List.of("hr", "gl", "gr"), numbers(util.getAppsFilters(true, AppSchemeType.USERSCHEME)));
		PersonalSchemaInfo mine = schemes.getPersonalSchemaInfo(apps);
		seq(mine, "a1", 8);
		// The user's scheme drops hr (a3) and sets gl to 8, giving gl, gr: hr is hidden and gl is
		// back first.
		mine.getCloudInfoList().get(0).getAppInfoList().removeIf(a -> a.getBizAppId().equals("a3"));
		String xml = schemes.buildDiffXml(mine, base, true);
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		UserConfigServiceHelper.setSetting(1L, "appPersonalList", xml);
		assertEquals(List.of("gl", "gr"), numbers(util.getAppsFilters(true, AppSchemeType.USERSCHEME)));
		assertEquals(List.of("gl", "hr", "gr"), numbers(util.getAppsFilters(true, AppSchemeType.FACTORYSCHEME)));
	}

	/**
	 * Sets the seq of the matching app in the scheme's first cloud only.
	 */
	private static void seq(PersonalSchemaInfo scheme, String appId, int seq) {
		for (PersonalSchemaAppInfo a : scheme.getCloudInfoList().get(0).getAppInfoList()) {
			if (a.getBizAppId().equals(appId)) {
				a.setSeq((short) seq);
			}
		}
	}

	@Test
	void withoutAnyAppPermissionTheUserIsToldAndTheListIsNotFiltered() {
		// With every grant removed, the lookup tips the view and returns six numbers instead of a
		// filtered set.
		Store.find("perm_roleperm").forEach(r -> Store.delete("perm_roleperm", r.getPkValue()));
		FormView main = Host.open("pc_main_console");
		Set<String> all = new PortalUsableFuncUtil(LogFactory.getLog(getClass()), main).getUserHasPerAppNumbers();
		assertEquals(6, all.size());
		assertTrue(Host.screen(main).contains("tip: 查询用户权限应用失败，请稍后再试..."));
	}
}
