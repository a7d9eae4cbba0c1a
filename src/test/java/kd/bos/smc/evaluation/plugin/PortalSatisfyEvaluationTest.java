/*
 * Checks the survey address that the bos_smc_satisfyevaluation form puts in its iframe. The
 * address depends on where the form is opened: the console home, an app tab on the console, or a
 * form outside the console. setUp writes two product version rows into t_bas_industry_version, and
 * the expected prodVersion values show which row each case reads. survey splits the iframe src at
 * its customize parameter; params turns the decoded part into a set, so parameter order does not
 * matter.
 */
package kd.bos.smc.evaluation.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class PortalSatisfyEvaluationTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin", "uid", "u-77");
		Host.login(1L);
		String sql = "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values (?, ?, ?, ?)";
		DB.update(DBRoute.meta, sql, new Object[] { "1", "cosmic_bos", "5.0", new Date() });
		DB.update(DBRoute.meta, sql, new Object[] { "2", "constellation_hr", "2.1", new Date() });
	}

	static FormView show(FormView from, String formId, String appId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setAppId(appId);
		from.showForm(p);
		return Host.lastChild(from);
	}

	/** The survey URL's address and its customize parameters. */
	static String[] survey(FormView view) {
		// Assumes src contains &customize=; otherwise indexOf gives -1 and substring throws. The
		// offset 11 is the length of &customize=.
		String src = (String) view.getControl("evaluationiframe").getState().get("src");
		int i = src.indexOf("&customize=");
		return new String[] { src.substring(0, i), URLDecoder.decode(src.substring(i + 11), StandardCharsets.UTF_8) };
	}

	static Set<String> params(String customize) {
		return Set.of(customize.split("&"));
	}

	@Test
	void homePageSurveyGoesToTheTenantsConsoleSurveySite() {
		// A tenant property holding the console survey address; the home-page case uses it
		// unchanged as the base.
		Store.put("bos_tenantproperty", "tenantid", "tenant", "key", "ccs.evaluation.url", "value", "https://survey.test/ccs?source=T");
		FormView main = Host.open("pc_main_console");
		String[] url = survey(show(main, "bos_smc_satisfyevaluation", null));
		assertEquals("https://survey.test/ccs?source=T", url[0]);
		// The user has no product instance, so prodInstance reads null; appId is empty on the home
		// page; prodVersion comes from the 2.1 row with a V prefix.
		assertEquals(Set.of("customerId=u-77", "prodInstance=null", "appId=", "entityId=pc_main_console", "prodVersion=V2.1"), params(url[1]));
	}

	@Test
	void appPageSurveyNamesTheAppAndItsPage() {
		FormView main = Host.open("pc_main_console");
		FormView app = show(main, "app_homepage", "app1");
		Host.selectTab(main, "tabap", app.getPageId());
		String[] url = survey(show(main, "bos_smc_satisfyevaluation", null));
		// Inside the console on an app tab, the address ends with the ProductUseXH source and
		// names app1 and app_homepage.
		assertTrue(url[0].endsWith("source=ProductUseXH"), url[0]);
		assertTrue(params(url[1]).containsAll(Set.of("appId=app1", "entityId=app_homepage")), url[1]);
	}

	@Test
	void surveyOutsideTheConsoleGoesToThePlatformSurvey() {
		FormView page = Host.open("app_homepage");
		String[] url = survey(show(page, "bos_smc_satisfyevaluation", null));
		assertTrue(url[0].endsWith("source=ProductUseCQ"), url[0]);
		// Outside the console the source is ProductUseCQ and the version comes from the 5.0 row.
		assertEquals(Set.of("customerId=u-77", "prodInstance=null", "appId=", "entityId=app_homepage", "prodVersion=V5.0"), params(url[1]));
	}
}
