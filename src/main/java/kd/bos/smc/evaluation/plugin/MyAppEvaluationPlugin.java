/*
 * Runs a two-step rating dialog and sends the result as one JSON log record. On open it checks the
 * portal tab the user is on and picks the target: the whole system (fixed identity) or the app of
 * the page in that tab, and writes its identity into model fields. Clicks on icons and labels
 * store an overall score and four sub-scores of 1 to 5 in the model, and the next, last and submit
 * buttons move between the two steps or submit. On submit the model values, a tenant instance
 * number and product versions become the record, which a client-side ajax control posts from the
 * browser. Its response callback opens a modal tip form on the main view and closes this dialog.
 */
package kd.bos.smc.evaluation.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ClientAjax;
import kd.bos.form.control.ClientAjaxOption;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ResponseEvent;
import kd.bos.form.control.events.ResponseListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

/**
 * 功能描述 评价对话框插件，收集应用或系统的评分与建议<br>
 * 完成数据埋点信息收集 发送给日志服务
 *
 */

public class MyAppEvaluationPlugin extends AbstractFormPlugin implements ResponseListener {

	/**
	 * Used only by getPatchVersion, to record a failed version query.
	 */
	private static final Log log = LogFactory.getLog("MyAppEvaluationPlugin");

	/**
	 * Resource project key passed with each localized text lookup in this class.
	 */
	private static final String BOS_SMC_PLUGIN = "bos-smc-plugin";

	/**
	 * Sub-score icon keys follow the pattern VECTORAPxy, where x is the dimension (1 function, 2
	 * learnability, 3 design, 4 efficienty) and y is the position 1 to 5. Each pairs with the
	 * VECTORAP_Lxy key of the same x and y.
	 */
	private static final String VECTORAP11 = "vectorap11";
	private static final String VECTORAP12 = "vectorap12";
	private static final String VECTORAP13 = "vectorap13";
	private static final String VECTORAP14 = "vectorap14";
	private static final String VECTORAP15 = "vectorap15";
	private static final String VECTORAP21 = "vectorap21";
	private static final String VECTORAP22 = "vectorap22";
	private static final String VECTORAP23 = "vectorap23";
	private static final String VECTORAP24 = "vectorap24";
	private static final String VECTORAP25 = "vectorap25";
	private static final String VECTORAP31 = "vectorap31";
	private static final String VECTORAP32 = "vectorap32";
	private static final String VECTORAP33 = "vectorap33";
	private static final String VECTORAP34 = "vectorap34";
	private static final String VECTORAP35 = "vectorap35";
	private static final String VECTORAP41 = "vectorap41";
	private static final String VECTORAP42 = "vectorap42";
	private static final String VECTORAP43 = "vectorap43";
	private static final String VECTORAP44 = "vectorap44";
	private static final String VECTORAP45 = "vectorap45";
	/**
	 * Second variant of each sub-score icon. After a pick, positions up to the chosen score show
	 * this variant and the rest show the plain one, so exactly one of each pair is visible.
	 */
	private static final String VECTORAP_L11 = "vectorap_l11";
	private static final String VECTORAP_L12 = "vectorap_l12";
	private static final String VECTORAP_L13 = "vectorap_l13";
	private static final String VECTORAP_L14 = "vectorap_l14";
	private static final String VECTORAP_L15 = "vectorap_l15";
	private static final String VECTORAP_L21 = "vectorap_l21";
	private static final String VECTORAP_L22 = "vectorap_l22";
	private static final String VECTORAP_L23 = "vectorap_l23";
	private static final String VECTORAP_L24 = "vectorap_l24";
	private static final String VECTORAP_L25 = "vectorap_l25";
	private static final String VECTORAP_L31 = "vectorap_l31";
	private static final String VECTORAP_L32 = "vectorap_l32";
	private static final String VECTORAP_L33 = "vectorap_l33";
	private static final String VECTORAP_L34 = "vectorap_l34";
	private static final String VECTORAP_L35 = "vectorap_l35";
	private static final String VECTORAP_L41 = "vectorap_l41";
	private static final String VECTORAP_L42 = "vectorap_l42";
	private static final String VECTORAP_L43 = "vectorap_l43";
	private static final String VECTORAP_L44 = "vectorap_l44";
	private static final String VECTORAP_L45 = "vectorap_l45";
	/**
	 * Key of the ClientAjax control that sends the log record; afterReceiveResponse matches
	 * responses by this key.
	 */
	private static final String CLIENTAJAXAP2 = "clientajaxap2";
	/**
	 * Model field keys for the rated target's identity, written when the dialog opens and read
	 * back into the record by getAppEvalData.
	 */
	private static final String APPID = "appid";
	private static final String APPNAME = "appname";
	private static final String CLOUDID = "cloudid";
	private static final String CLOUDNAME = "cloudname";
	/**
	 * Model fields holding scores as the strings "1" to "5"; APPSCORE is the overall score, the
	 * next four the sub-scores.
	 */
	private static final String APPSCORE = "appscore";
	private static final String FUNCTION = "function";
	private static final String LEARNABILITY = "learnability";
	private static final String DESIGN = "design";
	private static final String EFFICIENTY = "efficienty";
	/**
	 * Product numbers bound as the two parameters of the version query in getPatchVersion.
	 */
	private static final String COSMIC_BIZ = "cosmic_biz";
	private static final String COSMIC_BOS = "cosmic_bos";
	// 服务地址
	private static final String SERVICE_URL = "//log-api.example";
	// 埋点信息
	private static final String KDCS_URL = "/kdcs/userlog/log/json";

	/**
	 * Identity for the whole-system rating. tabpageapAndAppbeta reads it by index: 0 goes to
	 * APPID, 1 to APPNAME, 2 to CLOUDID and 3 to CLOUDNAME, so the element order must stay as is.
	 */
	private static final String[] SYSTEM_INFO = {"2deb950100005dac",
			ResManager.loadKDString("门户管理", "MyAppEvaluationPlugin_0", BOS_SMC_PLUGIN, new Object[0]) ,
			"83bfebc800000bac",
			ResManager.loadKDString("系统云", "MyAppEvaluationPlugin_1", BOS_SMC_PLUGIN, new Object[0])};

	/**
	 * Both values are appended as query parameters to the request URL built in btnsubmit.
	 */
	private static final String CLIENT_ID = NextCloud.CLIENT_ID;
	private static final String CLIENT_SECRET = NextCloud.CLIENT_SECRET;

	/** 评分 **/
	private static final String VECTORAP_1 = "vectorap1";
	/**
	 * Overall score row: each icon pairs with the label of the same number, and clicking either
	 * one does the same thing. The order is reversed, so position 1 stores score "5" and position
	 * 5 stores "1".
	 */
	private static final String LABELAP_1 = "labelap1";
	private static final String VECTORAP_2 = "vectorap2";
	private static final String LABELAP_2 = "labelap2";
	private static final String VECTORAP_3 = "vectorap3";
	private static final String LABELAP_3 = "labelap3";
	private static final String VECTORAP_4 = "vectorap4";
	private static final String LABELAP_4 = "labelap4";
	private static final String VECTORAP_5 = "vectorap5";
	private static final String LABELAP_5 = "labelap5";

	/**
	 * Neutral colours that click restores on the icons and labels of the overall row that are not
	 * selected.
	 */
	private static final String FORECOLOR_BCC2D1 = "#BCC2D1";
	private static final String FORECOLOR_666666 = "#666666";

	// ap 处于tab页上的应用
	private static List<String> tabap = Stream.of("tabpageap", "appbeta","yzjportal","tabpagemessage")
			.collect(Collectors.toCollection(ArrayList::new));

	/**
	 * Only keys listed here reach click: the five overall icons and labels, the forty sub-score
	 * icons and the three buttons.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { VECTORAP_1, VECTORAP_2, VECTORAP_3, VECTORAP_4, VECTORAP_5, LABELAP_1, LABELAP_2,
				LABELAP_3, LABELAP_4, LABELAP_5, VECTORAP11, VECTORAP12, VECTORAP13, VECTORAP14, VECTORAP15,
				VECTORAP_L11, VECTORAP_L12, VECTORAP_L13, VECTORAP_L14, VECTORAP_L15, VECTORAP21, VECTORAP22, VECTORAP23,
				VECTORAP24, VECTORAP25, VECTORAP_L21, VECTORAP_L22, VECTORAP_L23, VECTORAP_L24, VECTORAP_L25,
				VECTORAP31, VECTORAP32, VECTORAP33, VECTORAP34, VECTORAP35, VECTORAP_L31, VECTORAP_L32, VECTORAP_L33,
				VECTORAP_L34, VECTORAP_L35, VECTORAP41, VECTORAP42, VECTORAP43, VECTORAP44, VECTORAP45, VECTORAP_L41,
				VECTORAP_L42, VECTORAP_L43, VECTORAP_L44, VECTORAP_L45, "btnnext", "btnlast", "btnsubmit" });

		// Registers this plugin as the response listener so afterReceiveResponse runs when the
		// ajax request returns; the cast requires the form to hold a ClientAjax under this key.
		ClientAjax clientAjax2 = (ClientAjax) this.getControl(CLIENTAJAXAP2);
		clientAjax2.addResponseListner(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();

		// A dialog opened from a nested page may have no main view; the code then uses the parent
		// of the root page's view, or the root view itself if it has no parent. openSuccessForm
		// repeats this lookup.
		IFormView mainView = getView().getMainView();
		if (mainView == null) {
			String rootPageId = getView().getFormShowParameter().getRootPageId();
			IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
			mainView = rootView.getParentView();
			if (mainView == null) {
				mainView = rootView;
			}
		}
		String formId = mainView.getFormShowParameter().getFormId();
		// Ratings are accepted only from the two portal forms. Anywhere else the user gets a
		// message and the dialog closes, and the return skips the tab lookup, which needs the
		// portal's tab container.
		if (!"pc_main_console".equals(formId) && !"home_page".equals(formId)) {
			getView().showMessage(ResManager.loadKDString("请到门户首页中进行评价。", "MyAppEvaluationPlugin_2", BOS_SMC_PLUGIN, new Object[0]));
			this.getView().close();
			return;
		}
		// The tab key picks the path: keys in the tabap list mean a system-wide rating, and any
		// other key is treated as the page id of an opened app page.
		Tab t = (Tab) mainView.getControl("tabap");
		String currentTab = t.getCurrentTab();
		if (tabap.contains(currentTab)) {
			tabpageapAndAppbeta(model);
		} else {
			otherTab(model, currentTab);
		}
	}

	/**
	 * Looks up the session show parameter of the page open in the current tab and fills the app's
	 * identity, description, image and cloud from the app metadata. A blank or unknown app id
	 * leaves those fields empty but keeps the dialog open; a missing show parameter closes it.
	 */
	private void otherTab(IDataModel model, String currentTab) {
		FormShowParameter showPara = SessionManager.getCurrent().getFormShowParameter(currentTab);
		if(showPara != null){
			String appId = showPara.getAppId();
			if (StringUtils.isNotBlank(appId)) {
				AppInfo app = AppMetadataCache.getAppInfo(appId);
				if (app != null) {
					model.setValue(APPID, app.getId());
					// The name is stored in the current locale's text.
					model.setValue(APPNAME, app.getName().getLocaleValue());
					model.setValue("appdescription", app.getDescription());
					Image appImage = (Image) this.getControl("appimage");
					appImage.setUrl(app.getImage());
					model.setValue(CLOUDID, app.getCloudId());
					// CLOUDNAME is filled with the cloud number from AppInfo.
					model.setValue(CLOUDNAME, app.getCloudNum());
				}
			}
			// 设置开始时间埋点使用
			this.getPageCache().put("starttime", String.valueOf(new Date().getTime()));
		} else {
			getView().close();
		}
	}

	/**
	 * Changes the header and prompt labels to system-wide wording, fills the identity from
	 * SYSTEM_INFO and shows the system card in place of the app card.
	 */
	private void tabpageapAndAppbeta(IDataModel model) {
		Label tilte = (Label) this.getControl("title");
		tilte.setText(ResManager.loadKDString("系统评价", "MyAppEvaluationPlugin_3", BOS_SMC_PLUGIN, new Object[0]));
		Label tips1 = (Label) this.getControl("tips1");
		tips1.setText(ResManager.loadKDString("您对金蝶云苍穹的整体满意度是", "MyAppEvaluationPlugin_4", BOS_SMC_PLUGIN, new Object[0]));
		Label tips2 = (Label) this.getControl("tips2");
		tips2.setText(ResManager.loadKDString("金蝶云苍穹各方面表现如何？", "MyAppEvaluationPlugin_5", BOS_SMC_PLUGIN, new Object[0]));
		Label tips3 = (Label) this.getControl("tips3");
		tips3.setText(ResManager.loadKDString("您对金蝶云苍穹还有哪些意见和建议", "MyAppEvaluationPlugin_6", BOS_SMC_PLUGIN, new Object[0]));
		model.setValue(APPID, SYSTEM_INFO[0]);
		model.setValue(APPNAME, SYSTEM_INFO[1]);
		model.setValue(CLOUDID, SYSTEM_INFO[2]);
		model.setValue(CLOUDNAME, SYSTEM_INFO[3]);
		this.getView().setVisible(Boolean.FALSE, new String[] { "appcard" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "kingdeecard" });
		// 设置开始时间埋点使用
		this.getPageCache().put("starttime", String.valueOf(new Date().getTime()));
	}

	/**
	 * Submits the rating. An empty JSON object from makeParams means a sub-score is missing, so
	 * the user is warned and nothing is sent. The overall score is not checked here, because
	 * next() requires it before the detail step is shown.
	 */
	private void btnsubmit() {
		JSONObject data = makeParams();
		// 校验选项不能为空
		if (data.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先给出评价再提交。", "MyAppEvaluationPlugin_7", "bos-smc-plugin", new Object[0]));
			return;
		}
		ClientAjax clientAjax = (ClientAjax) this.getView().getControl(CLIENTAJAXAP2);
		ClientAjaxOption option = new ClientAjaxOption();
		// The client credentials go in the query string; the body is the JSON from makeParams, and
		// credentials are switched off on the browser request.
		String requestURL = SERVICE_URL + KDCS_URL + "?client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET;
		option.setUrl(requestURL);
		option.setContentType("json");
		option.setData(data);
		option.setWithCredentials(false);
		// The request runs in the browser without waiting, so the follow-up happens in
		// afterReceiveResponse, not here.
		clientAjax.request(option);
	}

	/**
	 * Any response from the log control leads to openSuccessForm; the response content is not
	 * inspected. Responses from other ajax controls are ignored.
	 */
	@Override
	public void afterReceiveResponse(ResponseEvent e) {
		ClientAjax c = (ClientAjax) e.getSource();
		String key = c.getKey();
		switch (key) {
		case CLIENTAJAXAP2:
			openSuccessForm();
			break;
		default:
			break;
		}
	}

	/**
	 * 组装参数
	 * @return js
	 */
	private JSONObject makeParams() {
		// Builds {"logtype", "data": [{"logtype", "message": {"dbname", "tablename", "ctime",
		// "keyvalue"}}]}. keyvalue holds the rating as a serialized JSON string, not a nested
		// object, and both ctime values come from the same clock reading.
		String logtype = "kdcloud_cosmic_model";
		String dbname = "kdcloud_cosmic";
		String tablename = "t_app_evaluate";
		// 当前时间
		String ctime = String.valueOf(System.currentTimeMillis());
		// 判断是否存在系统评价数据
		String keyvalue = getAppEvalData(ctime);
		JSONObject map = new JSONObject();
		// 评价未填写完整时返回空参数
		if (keyvalue == null) {
			return map;
		}
		JSONObject body = new JSONObject();
		body.put("logtype", logtype);
		JSONObject message = new JSONObject();
		message.put("dbname", dbname);
		message.put("tablename", tablename);
		message.put("ctime", ctime);
		message.put("keyvalue", keyvalue);
		body.put("message", message);
		JSONObject[] data = new JSONObject[] { body };
		map.put("logtype", logtype);
		map.put("data", data);
		return map;
	}

	/**
	 * Collects identity, scores, advice, user, tenant, instance number and versions into one JSON
	 * string. It returns null when any of the four sub-scores is blank. The overall score and
	 * advice are not checked here, and fastjson's default serialization leaves out keys whose
	 * value is null.
	 */
	private String getAppEvalData(String ctime) {
		IDataModel model = this.getModel();
		String bizAppId = (String) model.getValue(APPID);
		String bizAppName = (String) model.getValue(APPNAME);
		String bizCloudId = (String) model.getValue(CLOUDID);
		String bizCloudName = (String) model.getValue(CLOUDNAME);

		String appscore = (String) model.getValue(APPSCORE);
		String function = (String) model.getValue(FUNCTION);
		String learnability = (String) model.getValue(LEARNABILITY);
		String design = (String) model.getValue(DESIGN);
		String efficienty = (String) model.getValue(EFFICIENTY);
		String advice = (String) model.getValue("advice");
		if (StringUtils.isBlank(function) || StringUtils.isBlank(learnability) || StringUtils.isBlank(design)
				|| StringUtils.isBlank(efficienty)) {
			return null;
		}
		String userId = RequestContext.get().getUserId();

		RequestContext context = RequestContext.get();
		String tenantid = context.getTenantId();
		// 根据租户ID查询实例编码
		String instance_number = getInstanceNumber(tenantid);
		// 查询发布版本号
		String patch_version = getPatchVersion();
		JSONObject data = new JSONObject();
		data.put("uid", userId);
		data.put("tenantid", tenantid);
		data.put("appid", bizAppId);
		data.put("appname", bizAppName);
		data.put("cloudid", bizCloudId);
		data.put("cloudname", bizCloudName);
		data.put("app_score", appscore);
		data.put("function_score", function);
		data.put("learnability_score", learnability);
		data.put("design_score", design);
		data.put("efficienty_score", efficienty);
		data.put("advice", advice);
		data.put("ctime", ctime);
		data.put("instance_number", instance_number);
		data.put("patch_version", patch_version);
		return data.toString();
	}

	/**
	 * Parses the system property mc.tenant.ids as a JSON array of objects and returns the
	 * instancenumber of the entry whose tenantnumber equals tenantid. The loop has no break, so if
	 * several entries match, the last one wins. A missing property, an empty array or no match
	 * gives "". tenantid must be non-null, since equals is called on it.
	 */
	private String getInstanceNumber(String tenantid) {
		// 实例编码 （从mc 租户数据中获取）
		String instance_number = "";
		JSONArray jonArr = JSONArray.parseArray(System.getProperty("mc.tenant.ids"));
		if (null != jonArr && jonArr.size() > 0) {
			for (Object obj : jonArr) {
				JSONObject jsonObj = JSONObject.parseObject(obj.toString());
				String tenantnumber = null == jsonObj.getString("tenantnumber") ? "" : jsonObj.getString("tenantnumber");
				if (tenantid.equals(tenantnumber)) {
					instance_number = null == jsonObj.getString("instancenumber") ? ""
							: jsonObj.getString("instancenumber");
				}
			}
		}
		return instance_number;
	}

	/**
	 * Queries the metadata database for the rows of the two products and formats them as
	 * "BOS_V<ver>,BIZ_V<ver>". For example, versions 5.0 and 5.0.1 give "BOS_V5.0,BIZ_V5.0.1". Any
	 * row whose product number is not cosmic_bos goes into the BIZ slot, and if a product has
	 * several rows the last one read wins.
	 */
	private String getPatchVersion() {
		String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber in (?, ?);";
		Object[] params = { COSMIC_BOS, COSMIC_BIZ };
		try {
			String patchVersion = DB.query(DBRoute.meta, sql, params, resultSet -> {
				Map<String, String> map = new HashMap<>();
				while (resultSet.next()) {
					// 产品编码
					String productNumber = resultSet.getString("fproductnumber");
					// 版本号
					String version = resultSet.getString("fversion");
					if (COSMIC_BOS.equals(productNumber)) {
						map.put(COSMIC_BOS, "BOS_V" + version);
					} else {
						map.put(COSMIC_BIZ, "BIZ_V" + version);
					}
				}
				// With no rows the result is "". With only one product found, StringBuilder
				// appends the missing entry as the text "null", for example "BOS_V5.0,null".
				if (map.isEmpty()) {
					return "";
				}
				StringBuilder sb = new StringBuilder();
				sb.append(map.get(COSMIC_BOS)).append(',').append(map.get(COSMIC_BIZ));
				return sb.toString();
			});
			return patchVersion;
		} catch (Exception e) {
			log.error("查询发布版本信息异常...", e);
		}
		return "";
	}

	/**
	 * Opens the modal tip form on the portal's main view, not on this dialog, because the dialog
	 * is closed right after. The main view is resolved the same way as in afterCreateNewData.
	 */
	private void openSuccessForm() {
		IFormView mainView = getView().getMainView();
		if (mainView == null) {
			String rootPageId = getView().getFormShowParameter().getRootPageId();
			IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
			mainView = rootView.getParentView();
			if (mainView == null) {
				mainView = rootView;
			}
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_voc_evaluationtip");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		mainView.showForm(parameter);
		// The show-form action is queued on the main view while this request belongs to the
		// dialog's view; this call sends those queued actions back with the current response. It
		// must come before close.
		getView().sendFormAction(mainView);
		this.getView().close();
	}

	/**
	 * Returns to the first step; all scores already chosen stay in the model.
	 */
	private void last() {
		this.getView().setVisible(Boolean.FALSE, new String[] { "detailevaluation" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "evaluation" });
	}

	/**
	 * Moves to the detail step, but only after an overall score is chosen.
	 */
	private void next() {
		// 校验评分不能为空
		String appscore = (String) getModel().getValue(APPSCORE);
		if (StringUtils.isBlank(appscore)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个评价。", "MyAppEvaluationPlugin_8", BOS_SMC_PLUGIN, new Object[0]));
			return;
		}
		this.getView().setVisible(Boolean.FALSE, new String[] { "evaluation" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "detailevaluation" });
	}

	@Override
	public void click(EventObject evt) {
		IDataModel model = this.getModel();
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case "btnnext":
			next();
			break;
		case "btnlast":
			last();
			break;
		case "btnsubmit":
			btnsubmit();
			break;
		// Stores the reversed score for the clicked position, gives that icon and its label their
		// own colour, and resets every other icon and label in the row to the neutral colours. For
		// example, position 2 stores "4".
		case VECTORAP_1:
		case LABELAP_1:
			getModel().setValue(APPSCORE, "5");
			setForeColor("#26B175", VECTORAP_1, LABELAP_1);
			setForeColor(FORECOLOR_BCC2D1, VECTORAP_2, VECTORAP_3, VECTORAP_4, VECTORAP_5);
			setForeColor(FORECOLOR_666666, LABELAP_2, LABELAP_3, LABELAP_4, LABELAP_5);
			break;
		case VECTORAP_2:
		case LABELAP_2:
			getModel().setValue(APPSCORE, "4");
			setForeColor("#7EC630", VECTORAP_2, LABELAP_2);
			setForeColor(FORECOLOR_BCC2D1, VECTORAP_1, VECTORAP_3, VECTORAP_4, VECTORAP_5);
			setForeColor(FORECOLOR_666666, LABELAP_1, LABELAP_3, LABELAP_4, LABELAP_5);
			break;
		case VECTORAP_3:
		case LABELAP_3:
			getModel().setValue(APPSCORE, "3");
			setForeColor("#FFB950", VECTORAP_3, LABELAP_3);
			setForeColor(FORECOLOR_BCC2D1, VECTORAP_1, VECTORAP_2, VECTORAP_4, VECTORAP_5);
			setForeColor(FORECOLOR_666666, LABELAP_1, LABELAP_2, LABELAP_4, LABELAP_5);
			break;
		case VECTORAP_4:
		case LABELAP_4:
			getModel().setValue(APPSCORE, "2");
			setForeColor("#FC8555", VECTORAP_4, LABELAP_4);
			setForeColor(FORECOLOR_BCC2D1, VECTORAP_1, VECTORAP_2, VECTORAP_3, VECTORAP_5);
			setForeColor(FORECOLOR_666666, LABELAP_1, LABELAP_2, LABELAP_3, LABELAP_5);
			break;
		case VECTORAP_5:
		case LABELAP_5:
			getModel().setValue(APPSCORE, "1");
			setForeColor("#FF3737", VECTORAP_5, LABELAP_5);
			setForeColor(FORECOLOR_BCC2D1, VECTORAP_1, VECTORAP_2, VECTORAP_3, VECTORAP_4);
			setForeColor(FORECOLOR_666666, LABELAP_1, LABELAP_2, LABELAP_3, LABELAP_4);
			break;
		// Sub-score clicks follow one pattern per dimension: score n shows the second-variant
		// icons at positions 1..n and the plain icons at n+1..5. For example, clicking either
		// variant at position 3 sets FUNCTION to "3", shows L11, L12, L13, 14 and 15, and hides
		// the other five.
		case VECTORAP11:
		case VECTORAP_L11:
			model.setValue(FUNCTION, "1");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP11, VECTORAP_L12, VECTORAP_L13, VECTORAP_L14, VECTORAP_L15 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L11, VECTORAP12, VECTORAP13, VECTORAP14, VECTORAP15 });
			break;
		case VECTORAP12:
		case VECTORAP_L12:
			model.setValue(FUNCTION, "2");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP11, VECTORAP12, VECTORAP_L13, VECTORAP_L14, VECTORAP_L15 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L11, VECTORAP_L12, VECTORAP13, VECTORAP14, VECTORAP15 });
			break;
		case VECTORAP13:
		case VECTORAP_L13:
			model.setValue(FUNCTION, "3");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP11, VECTORAP12, VECTORAP13, VECTORAP_L14, VECTORAP_L15 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L11, VECTORAP_L12, VECTORAP_L13, VECTORAP14, VECTORAP15 });
			break;
		case VECTORAP14:
		case VECTORAP_L14:
			model.setValue(FUNCTION, "4");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP11, VECTORAP12, VECTORAP13, VECTORAP14, VECTORAP_L15 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L11, VECTORAP_L12, VECTORAP_L13, VECTORAP_L14, VECTORAP15 });
			break;
		case VECTORAP15:
		case VECTORAP_L15:
			model.setValue(FUNCTION, "5");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP11, VECTORAP12, VECTORAP13, VECTORAP14, VECTORAP15 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L11, VECTORAP_L12, VECTORAP_L13, VECTORAP_L14, VECTORAP_L15 });
			break;
		// Same pattern as the function row, for the learnability score.
		case VECTORAP21:
		case VECTORAP_L21:
			model.setValue(LEARNABILITY, "1");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP21, VECTORAP_L22, VECTORAP_L23, VECTORAP_L24, VECTORAP_L25 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L21, VECTORAP22, VECTORAP23, VECTORAP24, VECTORAP25 });
			break;
		case VECTORAP22:
		case VECTORAP_L22:
			model.setValue(LEARNABILITY, "2");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP21, VECTORAP22, VECTORAP_L23, VECTORAP_L24, VECTORAP_L25 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L21, VECTORAP_L22, VECTORAP23, VECTORAP24, VECTORAP25 });
			break;
		case VECTORAP23:
		case VECTORAP_L23:
			model.setValue(LEARNABILITY, "3");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP21, VECTORAP22, VECTORAP23, VECTORAP_L24, VECTORAP_L25 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L21, VECTORAP_L22, VECTORAP_L23, VECTORAP24, VECTORAP25 });
			break;
		case VECTORAP24:
		case VECTORAP_L24:
			model.setValue(LEARNABILITY, "4");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP21, VECTORAP22, VECTORAP23, VECTORAP24, VECTORAP_L25 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L21, VECTORAP_L22, VECTORAP_L23, VECTORAP_L24, VECTORAP25 });
			break;
		case VECTORAP25:
		case VECTORAP_L25:
			model.setValue(LEARNABILITY, "5");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP21, VECTORAP22, VECTORAP23, VECTORAP24, VECTORAP25 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L21, VECTORAP_L22, VECTORAP_L23, VECTORAP_L24, VECTORAP_L25 });
			break;
		// Same pattern as the function row, for the design score.
		case VECTORAP31:
		case VECTORAP_L31:
			model.setValue(DESIGN, "1");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP31, VECTORAP_L32, VECTORAP_L33, VECTORAP_L34, VECTORAP_L35 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L31, VECTORAP32, VECTORAP33, VECTORAP34, VECTORAP35 });
			break;
		case VECTORAP32:
		case VECTORAP_L32:
			model.setValue(DESIGN, "2");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP31, VECTORAP32, VECTORAP_L33, VECTORAP_L34, VECTORAP_L35 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L31, VECTORAP_L32, VECTORAP33, VECTORAP34, VECTORAP35 });
			break;
		case VECTORAP33:
		case VECTORAP_L33:
			model.setValue(DESIGN, "3");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP31, VECTORAP32, VECTORAP33, VECTORAP_L34, VECTORAP_L35 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L31, VECTORAP_L32, VECTORAP_L33, VECTORAP34, VECTORAP35 });
			break;
		case VECTORAP34:
		case VECTORAP_L34:
			model.setValue(DESIGN, "4");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP31, VECTORAP32, VECTORAP33, VECTORAP34, VECTORAP_L35 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L31, VECTORAP_L32, VECTORAP_L33, VECTORAP_L34, VECTORAP35 });
			break;
		case VECTORAP35:
		case VECTORAP_L35:
			model.setValue(DESIGN, "5");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP31, VECTORAP32, VECTORAP33, VECTORAP34, VECTORAP35 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L31, VECTORAP_L32, VECTORAP_L33, VECTORAP_L34, VECTORAP_L35 });
			break;
		// Same pattern as the function row, for the efficienty score.
		case VECTORAP41:
		case VECTORAP_L41:
			model.setValue(EFFICIENTY, "1");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP41, VECTORAP_L42, VECTORAP_L43, VECTORAP_L44, VECTORAP_L45 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L41, VECTORAP42, VECTORAP43, VECTORAP44, VECTORAP45 });
			break;
		case VECTORAP42:
		case VECTORAP_L42:
			model.setValue(EFFICIENTY, "2");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP41, VECTORAP42, VECTORAP_L43, VECTORAP_L44, VECTORAP_L45 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L41, VECTORAP_L42, VECTORAP43, VECTORAP44, VECTORAP45 });
			break;
		case VECTORAP43:
		case VECTORAP_L43:
			model.setValue(EFFICIENTY, "3");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP41, VECTORAP42, VECTORAP43, VECTORAP_L44, VECTORAP_L45 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L41, VECTORAP_L42, VECTORAP_L43, VECTORAP44, VECTORAP45 });
			break;
		case VECTORAP44:
		case VECTORAP_L44:
			model.setValue(EFFICIENTY, "4");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP41, VECTORAP42, VECTORAP43, VECTORAP44, VECTORAP_L45 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L41, VECTORAP_L42, VECTORAP_L43, VECTORAP_L44, VECTORAP45 });
			break;
		case VECTORAP45:
		case VECTORAP_L45:
			model.setValue(EFFICIENTY, "5");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { VECTORAP41, VECTORAP42, VECTORAP43, VECTORAP44, VECTORAP45 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { VECTORAP_L41, VECTORAP_L42, VECTORAP_L43, VECTORAP_L44, VECTORAP_L45 });
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a control metadata update {"fc": color} to each key, which changes the control's
	 * foreground colour in the client. The same map instance is passed for every key.
	 */
	private void setForeColor(Object color, String... keys) {
		Map<String, Object> map = new HashMap<>();
		map.put("fc", color);
		for (String key : keys) {
			getView().updateControlMetadata(key, map);
		}
	}

}
