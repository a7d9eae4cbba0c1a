/*
 * Shows the homepage schemes the current user may switch to and returns the chosen scheme id to
 * the opening page. afterCreateNewData reads the "scene" and "appid" parameters, getSchemes
 * gathers candidates as JSON objects of name, number, type and id, and renderSchemeList writes
 * them into the schemelist grid. The candidates are the user's own setting-based scheme, then
 * role, user and org schemes, then one admin or all-user scheme. Scene "0" takes the main-portal
 * branches; other scenes restrict schemes to the given appId. click returns the focused row's
 * schemeid on btnok and closes the window on any click.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.PortalFormUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.SchemeServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 切换个性化方案插件
 *
 */
public class SwitchSchemePlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * User-setting key for the personal scheme in scene "0"; other scenes use APPHOMEUSERCONFIGKEY
	 * followed by "&" and the appId.
	 */
	private static final String MAINUSERCONFIGKEY = "mainPersonalScheme";
	private static final String APPHOMEUSERCONFIGKEY = "appHomePersonalScheme";

	public static final String APPID = "appid";
	public static final String NUMBER = "number";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	@Override
	public void initialize() {
		// Both buttons go to click, which closes the window either way.
		addClickListeners(new String[] { "btnok", "btncancle" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = getView().getFormShowParameter();
		String scene = (String) fsp.getCustomParam("scene");
		String appId = (String) fsp.getCustomParam(APPID);
		JSONArray schemes = getSchemes(scene, appId);
		renderSchemeList(schemes);
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {// 确定按钮
			AbstractGrid grid = (AbstractGrid) this.getControl("schemelist");
			int rowIndex = grid.getEntryState().getFocusRow();
			// Reads the row that has focus rather than a selection. Without a focused row or a
			// schemeid nothing is returned.
			Object schemeId = rowIndex < 0 ? null : getModel().getValue("schemeid", rowIndex);
			if (schemeId != null)
				getView().returnDataToParent(schemeId.toString());
		}
		// Runs for every click, including btncancle and btnok with no focused row, so the parent
		// may receive nothing.
		getView().close(); //按钮点击事件完成后关闭该方案窗口
	}

	/**
	 * 获取有权限并可用的方案
	 * 
	 * @param scene 场景
	 * @param appId 首页标识
	 * @return 方案列表JSONArray
	 */
	private JSONArray getSchemes(String scene, String appId) {
		// The order of additions becomes the row order: personal, then role, user and org schemes,
		// then the admin or all-user scheme.
		JSONArray schemeObjects = new JSONArray();
		// 获取个人方案
		JSONObject personalScheme = getPersonScheme(scene, appId);
		if (personalScheme != null && !personalScheme.isEmpty())
			schemeObjects.add(personalScheme);
		// 获取标准方案（含角色、人员、组织方案）
		JSONArray standardSchemes = getStandardScheme(appId);
		if (standardSchemes != null && standardSchemes.size() != 0)
			schemeObjects.addAll(standardSchemes);
		// 获取全员方案和管理员方案
		JSONObject managerOrAllUserScheme = getManagerOrAllUserScheme(scene, appId);
		if (managerOrAllUserScheme != null && !managerOrAllUserScheme.isEmpty())
			schemeObjects.add(managerOrAllUserScheme);
		return schemeObjects;
	}

	/**
	 * 将方案列表渲染到界面
	 * 
	 * @param schemes JSONArray
	 */
	private void renderSchemeList(JSONArray schemes) {
		IDataModel model = getModel();
		// An empty list leaves the grid without rows.
		if (schemes == null || schemes.size() == 0)
			return;
		// Rows are created in one batch and then filled by index, so row i shows schemes element
		// i.
		model.batchCreateNewEntryRow("schemelist", schemes.size());
		for (int i = 0; i < schemes.size(); i++) {
			JSONObject scheme = schemes.getJSONObject(i);
			model.setValue("schemename", scheme.getString("name"), i);
			model.setValue("schemenumber", scheme.getString("number"), i);
			// The numeric type code is shown as its localized label.
			model.setValue("schemetype", modifyType(scheme.getString("type")), i);
			model.setValue("schemeid", scheme.getString("id"), i);
		}
	}

	/**
	 * 根据方案类型，将方案类型格式化为中文名称
	 * 
	 * @param type 方案类型
	 * @return 类型中文名称 String
	 */
	private String modifyType(String type) {
		// Any code not listed below, for example "5", keeps this admin-scheme label.
		String typeName = ResManager.loadKDString("管理员方案", "SwitchSchemePlugin_0", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
		switch (type) {
		case "0":
			typeName = ResManager.loadKDString("管理员方案", "SwitchSchemePlugin_0", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
			break;
		case "1":
			typeName = ResManager.loadKDString("全员方案", "SwitchSchemePlugin_1", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
			break;
		case "2":
			typeName = ResManager.loadKDString("角色方案", "SwitchSchemePlugin_2", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
			break;
		case "3":
			typeName = ResManager.loadKDString("人员方案", "SwitchSchemePlugin_3", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
			break;
		case "4":
			typeName = ResManager.loadKDString("组织方案", "SwitchSchemePlugin_4", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
			break;
		case "6":
			typeName = ResManager.loadKDString("个性化方案", "SwitchSchemePlugin_5", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]);
			break;
		}
		return typeName;
	}

	/**
	 * 获取个人方案
	 * 
	 * @param scene 场景
	 * @param appId 首页标识
	 * @return 个人方案JSONObject
	 */
	private JSONObject getPersonScheme(String scene, String appId) {
		JSONObject scheme = new JSONObject();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		JSONObject schemeInfo = new JSONObject();
		// A null scene leaves schemeInfo empty, so an empty object is returned.
		if (scene != null) {
			if (scene.trim().equals("0"))
				schemeInfo = JSONObject.parseObject(UserConfigServiceHelper.getSetting(userId.longValue(), MAINUSERCONFIGKEY));
			else {
				// Example: appId "home1" reads the setting "appHomePersonalScheme&home1".
				schemeInfo = JSONObject.parseObject(UserConfigServiceHelper.getSetting(userId.longValue(), APPHOMEUSERCONFIGKEY + "&" + appId));
			}
		}
		// An empty object is returned instead of null; getSchemes skips empty results.
		if (schemeInfo == null || schemeInfo.isEmpty() || scene == null)
			return scheme;
		scheme.put("name", ResManager.loadKDString("我的方案", "SwitchSchemePlugin_6", SwitchSchemePlugin.BOS_PORTAL_PLUGIN, new Object[0]));
		// The settings key is stored as the number, and type "6" maps to the personal-scheme label
		// in modifyType.
		scheme.put("number", scene.equals("0") ? MAINUSERCONFIGKEY : (APPHOMEUSERCONFIGKEY + "&" + appId));
		scheme.put("type", "6");
		scheme.put("id", schemeInfo.getString("id"));
		return scheme;
	}

	/**
	 * 获取标准方案，含角色、人员、组织方案
	 * 
	 * @param appId 首页标识
	 * @return 标准方案 JSON
	 */
	private JSONArray getStandardScheme(String appId) {
		JSONArray schemes = new JSONArray();
		List<String> roleIds = PortalFormUtil.getRoleIds();
		// Role schemes are only queried when the user has at least one role.
		if (roleIds.size() != 0) {// 角色方案
			JSONArray schemeOfRole = getSchemeByAssignFilter("2", roleIds, appId);
			if (schemeOfRole == null || schemeOfRole.size() == 0) {
			} else {
				mergeScheme(schemes, schemeOfRole);
			}
		}

		String userId = RequestContext.get().getUserId();
		List<String> userIds = new ArrayList<>();
		userIds.add(userId);
		JSONArray schemeOfUser = getSchemeByAssignFilter("3", userIds, appId);
		if (schemeOfUser == null || schemeOfUser.size() == 0) {
		} else {
			mergeScheme(schemes, schemeOfUser);
		}

		// Orgs the user joined and orgs the user holds permissions in are merged as strings; an
		// org present in both lists is passed twice.
		List<Long> userOrgs = UserServiceHelper.getOrgsUserJoin(Long.parseLong(userId));
		List<String> orgIds = new ArrayList<>(userOrgs.size());
		List<Long> permOrgs = PermissionServiceHelper.getUserOrgs(Long.parseLong(userId));
		// Appends to the list returned by the user service rather than to a copy.
		userOrgs.addAll(permOrgs);
		for (Long org : userOrgs) {
			orgIds.add(String.valueOf(org));
		}

		JSONArray schemeOfOrg = getSchemeByAssignFilter("4", orgIds, appId);
		if (schemeOfOrg == null || schemeOfOrg.size() == 0) {
		} else {
			mergeScheme(schemes, schemeOfOrg);
		}
		return schemes;
	}

	/**
	 * 合并用户有权限的方案列表，存入schemes参数中
	 * 
	 * @param schemes       用户有权限方案列表
	 * @param schemeObjects 扫描添加的有权限方案列表
	 */
	private void mergeScheme(JSONArray schemes, JSONArray schemeObjects) {
		// Appends in order with no duplicate check across the role, user and org calls.
		for (int i = 0; i < schemeObjects.size(); i++) {
			JSONObject scheme = schemeObjects.getJSONObject(i);
			schemes.add(scheme);
		}
	}

	/**
	 * 查询某标准范围有权限的方案
	 * 
	 * @param rangeType 分配范围类型
	 * @param objectIds 某分配范围下有权限的ID
	 * @param appId     首页标识
	 * @return 有权限方案列表
	 */
	private JSONArray getSchemeByAssignFilter(String rangeType, List<String> objectIds, String appId) {
		// The scene is read again from the form parameters instead of being passed in.
		String scene = (String) this.getView().getFormShowParameter().getCustomParam("scene");
		JSONArray schemes = new JSONArray();
		DynamicObject[] schemeObjects = SchemeServiceHelper.getSchemeByAssignFilters(scene, rangeType, objectIds);
		if (schemeObjects == null)
			return schemes;
		for (int i = 0; i < schemeObjects.length; i++) {
			DynamicObject schemeObject = schemeObjects[i];
			// Scene "0" keeps every returned scheme, scene "1" keeps only those whose appid
			// matches, and any other scene keeps none. The type is set to the range type ("2", "3"
			// or "4").
			if (scene.equals("0") || (scene.equals("1")
					&& ((String) schemeObject.getString("appid")).equals(appId))) {
				JSONObject scheme = new JSONObject();
				scheme.put("id",schemeObject.getString("id"));
				scheme.put("name",schemeObject.getString("name"));
				scheme.put("number",schemeObject.getString("number"));
				scheme.put("type", rangeType);
				schemes.add(scheme);
			}
		}
		return schemes;
	}

	/**
	 * 获取管理员方案或全员方案
	 * 
	 * @param scene 场景
	 * @param appId 首页标识
	 * @return 方案列表JSONObject
	 */
	private JSONObject getManagerOrAllUserScheme(String scene, String appId) {
		JSONObject scheme = new JSONObject();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		String schemeType = null;
		// In scene "0" an admin user gets the admin scheme ("0") and others the all-user scheme
		// ("1"); other scenes always use "1".
		if ("0".equals(scene))
			schemeType = PermissionServiceHelper.isAdminUser(userId.longValue()) ? "0" : "1";
		else {
			schemeType = "1";
		}

		DynamicObjectCollection schemeObjects = SchemeServiceHelper.getSchemeByTypeAndScene(schemeType, scene);
		if (schemeObjects == null || schemeObjects.size() == 0)
			return scheme;
		DynamicObject schemeObject = null;
		// Outside scene "0" the first record with a matching appid is taken, and if none match the
		// result stays empty. Scene "0" takes the first record.
		if (!scene.equals("0")) {
			for (Iterator iterator = schemeObjects.iterator(); iterator.hasNext();) {
				DynamicObject obj = (DynamicObject) iterator.next();
				if (((String) obj.getString("appid")).equals(appId)) {
					schemeObject = obj;
					break;
				}
			}
		} else {
			schemeObject = (DynamicObject) schemeObjects.get(0);
		}
		if (schemeObject != null) {
			scheme.put("name",schemeObject.getString("name"));
			scheme.put("number",schemeObject.getString("number"));
			scheme.put("id",schemeObject.getString("id"));
			scheme.put("type", schemeType);
		}
		return scheme;
	}

}
