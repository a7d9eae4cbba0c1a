package kd.bos.sysint.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.OutsideServer;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class ElectronicContractTest {
	/**
	 * Pk of the subject stored in setUp; tests read the row back by it to see what actions wrote.
	 */
	private Object subject;

	@BeforeEach
	void setUp() {
		// Host.reset clears views, stored rows, caches and outside-server data, so no test sees
		// another's rows or SMS records.
		Host.reset();
		OutsideServer.start();
		Store.put("bos_user", "id", 1L, "name", "admin");
		// login reads the bos_user row for the user name, so that row must be stored first;
		// without it the name falls back to the id.
		Host.login(1L);
		Store.put("bos_org", "id", 10L, "name", "Acme", "ffirmname", "Acme Ltd", "uniformsocialcreditcode", "91310000MA1");
		// Status "C" passes the audited check that actionsNeedOneAuditedEnabledRow shows status
		// "A" failing.
		subject = Store.put("contractsubject", "number", "CS1", "name", "Acme Ltd", "fiorg", 10L, "signprovider", "1",
				"appid", "fdd-1", "phone", "13800000000", "status", "C").getPkValue();
	}

	private static DynamicObject row(String entity, Object pk) {
		// Reads from Store at call time, so assertions see values the actions saved.
		return Store.get(entity, pk);
	}

	private static FormView act(String list, Object pk, String item) {
		// A fresh list each time; itemClick then uses the tool bar whose items have listeners, so
		// the plug-in's item handler runs.
		FormView view = Host.open(list);
		Host.selectRows(view, pk);
		Host.itemClick(view, item);
		return view;
	}

	/** Apply for a kdappid and register the company at the e-signature service. */
	static void onboard(String list, Object pk) {
		act(list, pk, "applykdappid");
		// Registration runs after the kdappid application, the same order as the first test.
		act(list, pk, "companyregister");
	}

	@Test
	void onboardingAppliesRegistersAuthsUploadsSealAndSendsSms() {
		String screen = Host.screen(act("contractsubject_list", subject, "applykdappid"));
		assertTrue(screen.contains("商户申请成功。"), screen);
		// A successful application stores a uuid on the subject.
		assertNotNull(row("contractsubject", subject).getString("uuid"));
		screen = Host.screen(act("contractsubject_list", subject, "companyregister"));
		assertTrue(screen.contains("企业注册成功。"), screen);
		DynamicObject s = row("contractsubject", subject);
		assertEquals("1", s.getString("isauthed"));
		// Auth opens the authurl that registration stored on the row.
		assertTrue(Host.screen(act("contractsubject_list", subject, "companyauth")).contains("openUrl: " + s.getString("authurl")));

		FormView list = act("contractsubject_list", subject, "uploadseal");
		// uploadseal opens a dialog as the list's newest child; it closes on btn_ok only when the
		// upload succeeds.
		FormView seal = Host.lastChild(list);
		Host.setValue(seal, "companyseal", "seal/acme.png");
		Host.click(seal, "btn_ok");
		assertTrue(seal.closed, Host.screen(seal));
		assertTrue(Host.screen(list).contains("上传签章成功。"), Host.screen(list));
		assertEquals("seal/acme.png", row("contractsubject", subject).getString("companyseal"));
		// A successful upload keeps the seal path and also stores a signatureid from the service.
		assertNotNull(row("contractsubject", subject).getString("signatureid"));

		list = act("contractsubject_list", subject, "btnsms");
		FormView sms = Host.lastChild(list);
		// The phone is left as the dialog shows it, so the SMS goes to the subject's number, which
		// the server then holds one record under.
		Host.click(sms, "btn_ok");
		assertTrue(Host.screen(list).contains("链接发送成功。"), Host.screen(list));
		assertEquals(1, ((Map<?, ?>) OutsideServer.data("sms").get("13800000000")).size());
	}

	@Test
	void aNewSubjectTakesItsUnitsNameAndAsksToRegisterBeforeTheSeal() {
		Store.put("bos_org", "id", 11L, "name", "Beta", "ffirmname", "Beta Ltd", "uniformsocialcreditcode", "91310000MA2");
		FormView form = Host.open("contractsubject");
		Host.setValue(form, "fiorg", 11L);
		Host.setValue(form, "number", "CS9");
		Host.setValue(form, "signprovider", "1");
		Host.setValue(form, "appid", "fdd-2");
		Host.setValue(form, "phone", "13800000001");
		// The unit is set but no name, so the saved name "Beta Ltd" can only come from the unit's
		// ffirmname.
		Host.itemClick(form, "bar_save");
		Object pk = form.getModel().getDataEntity().getPkValue();
		assertEquals("Beta Ltd", row("contractsubject", pk).getString("name"));
		FormView list = Host.open("contractsubject_list");
		Host.selectRows(list, pk);
		// The new row must be audited before the list actions accept it.
		Host.invokeOperation(list, "audit");
		onboard("contractsubject_list", pk);
		list = act("contractsubject_list", pk, "uploadseal");
		FormView seal = Host.lastChild(list);
		Host.setValue(seal, "companyseal", "seal/beta.png");
		Host.click(seal, "btn_ok");
		assertTrue(Host.screen(list).contains("上传签章成功。"), Host.screen(seal));
	}

	@Test
	void actionsNeedOneAuditedEnabledRow() {
		FormView list = Host.open("contractsubject_list");
		Host.itemClick(list, "applykdappid");
		// With no row selected the action stops with a selection tip.
		assertTrue(Host.screen(list).contains("请选择要执行的数据。"));
		Object draft = Store.put("contractsubject", "number", "CS2", "fiorg", 10L, "status", "A").getPkValue();
		assertTrue(Host.screen(act("contractsubject_list", draft, "applykdappid")).contains("数据状态需要为已审核。"));
		Object off = Store.put("contractsubject", "number", "CS3", "fiorg", 10L, "status", "C", "enable", "0").getPkValue();
		// An audited row whose enable is "0" is still refused.
		assertTrue(Host.screen(act("contractsubject_list", off, "applykdappid")).contains("使用状态需要为启用。"));
	}

	@Test
	void serviceRefusalsAreShownAsTips() {
		act("contractsubject_list", subject, "applykdappid");
		// A second application for the same subject is refused.
		assertTrue(Host.screen(act("contractsubject_list", subject, "applykdappid")).contains("请勿重复申请"));
		Object twin = Store.put("contractsubject", "number", "CS2", "fiorg", 10L, "status", "C").getPkValue();
		// Another subject on the same unit 10 is refused by the service as a taken name.
		assertTrue(Host.screen(act("contractsubject_list", twin, "applykdappid")).contains("商户申请失败，名称已被占用。"));
		DynamicObject s = row("contractsubject", subject);
		s.set("appid", "");
		Store.save(s);
		// With appid cleared and saved, registration fails with a tip naming the appid.
		assertTrue(Host.screen(act("contractsubject_list", subject, "companyregister")).contains("企业注册失败，请检查appid是否正确。"));
		// The failed registration leaves the company unregistered, so the seal upload is refused
		// too.
		assertTrue(Host.screen(act("contractsubject_list", subject, "uploadseal")).contains("企业未注册，请先注册。"));
	}

	@Test
	void partnerRegistersUnderItsSubjectAndSealReplacementNeedsAKnownSeal() {
		// The partner row registers under this subject, so the subject is onboarded first.
		onboard("contractsubject_list", subject);
		Store.put("bd_bizpartner", "id", 20L, "name", "Partner Co", "societycreditcode", "91440000X");
		Object partner = Store.put("companyauth", "number", "P1", "contractsub", subject, "bizpartner", 20L, "phone", "13900000000",
				"status", "C").getPkValue();
		assertTrue(Host.screen(act("companyauth_list", partner, "bizpartnerregister")).contains("企业注册成功。"));
		DynamicObject p = row("companyauth", partner);
		// A signatureid unknown to the service makes the replacement fail: the dialog stays open
		// and shows the service's message with that id.
		p.set("signatureid", "gone");
		Store.save(p);
		FormView list = act("companyauth_list", partner, "bizuploadseal");
		FormView seal = Host.lastChild(list);
		Host.setValue(seal, "companyseal", "seal/p.png");
		Host.click(seal, "btn_ok");
		assertFalse(seal.closed);
		assertTrue(Host.screen(seal).contains("seal not found，gone"), Host.screen(seal));
	}

	@Test
	void smsDialogChecksThePhone() {
		onboard("contractsubject_list", subject);
		FormView list = act("contractsubject_list", subject, "btnsms");
		FormView sms = Host.lastChild(list);
		// Both bad inputs keep the dialog open, and the server holds no SMS for the bad number.
		Host.setValue(sms, "phone", null);
		Host.click(sms, "btn_ok");
		assertTrue(Host.screen(sms).contains("手机号不能为空。"), Host.screen(sms));
		Host.setValue(sms, "phone", "2380000");
		Host.click(sms, "btn_ok");
		assertTrue(Host.screen(sms).contains("手机号格式错误。"));
		assertFalse(sms.closed);
		assertNull(OutsideServer.data("sms").get("2380000"));
	}

	@Test
	void editFormCopiesCompanyNameAndBlocksIncompleteUnit() {
		Store.put("bos_org", "id", 11L, "name", "Beta", "ffirmname", "Beta Ltd");
		FormView form = Host.open("contractsubject");
		Host.setValue(form, "fiorg", 11L);
		// The name is copied as soon as fiorg is set, before any save.
		assertEquals("Beta Ltd", form.getModel().getValue("name"));
		Host.click(form, "buttonap1");
		// Unit 11 has no uniformsocialcreditcode, so buttonap1 stops with a tip asking for it.
		assertTrue(Host.screen(form).contains("请在【业务单元】填写“统一社会信用代码”。"), Host.screen(form));
	}

	@Test
	void saveRefusesOtherProviderAndIncompleteUnit() {
		Store.put("bos_org", "id", 11L, "name", "Beta");
		FormView form = Host.open("contractsubject");
		Host.setValue(form, "name", "Beta");
		Host.setValue(form, "fiorg", 11L);
		Host.setValue(form, "signprovider", "2");
		Host.itemClick(form, "bar_save");
		String screen = Host.screen(form);
		// All three refusals show together on one save, so the checks do not stop at the first
		// failure.
		assertTrue(screen.contains("当前签章服务商仅支持法大大。") && screen.contains("请在【业务单元】填写公司名称。")
				&& screen.contains("请在【业务单元】填写统一社会信用代码。"), screen);
		// Only setUp's subject is stored, so the refused save wrote nothing.
		assertEquals(1, Store.find("contractsubject").size());
	}
}
