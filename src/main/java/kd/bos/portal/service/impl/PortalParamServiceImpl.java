/*
 * Builds JSON payloads for the portal page from the current request user. getPortalUserInfo reads
 * the user record through UserServiceHelper and returns the user's zh_CN name and avatar path.
 * loadShortcutsBasedata combines all shortcut basedata with the user's advanced entry settings
 * into one object. Both return null instead of throwing on failure: the first on any Exception,
 * the second only on KDException.
 */
package kd.bos.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.util.ImageUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PortalParamServiceImpl implements IPortalParamService {
	private static final String NAME = "name";
	private static final String EID = "eid";
	private static final String ID = "id";
	private static final String USERNAME = "username";
	private static final String PICTUREFIELD = "picturefield";
	private static Log log = LogFactory.getLog(PortalParamServiceImpl.class);

	/**
	 * 门户页面需要的用户参数数据
	 *
	 * @return userInfo
	 */
	@Override
	public JSONObject getPortalUserInfo() {
		try {
			List<Long> userIds = new ArrayList<Long>(1);
			userIds.add(RequestContext.get().getCurrUserId());
			// Only the current user's id is asked for, so only index 0 is read afterwards. An
			// empty result makes the method return null.
			List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds,
					new String[] { ID, EID, USERNAME, PICTUREFIELD, NAME }, null);
			if (ObjectUtils.isEmpty(userInfoList)) {
				return null;
			}
			Map<String, Object> user = userInfoList.get(0);
			Map<String, Object> result = new HashMap<>(8);
			// 获取用户真实姓名
			Object name = user.get("name");
			if (name != null) {
				OrmLocaleValue nameLocalVal = (OrmLocaleValue) name;
				if (nameLocalVal != null) {
					// The zh_CN variant of the localized name is used whatever the request
					// language, and whatever that variant holds is stored.
					result.put("name", nameLocalVal.get("zh_CN"));
				}
			}
			String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
			result.put("photoUrl", imageUrl);
			// 返回结果
			String portalUser = SerializationUtils.toJsonString(result);
			return JSONObject.parseObject(portalUser);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public JSONObject loadShortcutsBasedata() {
		try {
			JSONObject btnSettingJsonObj = new JSONObject();
			JSONArray objects = new JSONArray();
			String selectProperties = "operationnum,shortcut,keycode";
			// No filter is applied, and the rows are ordered by createdate, so the btnSetting
			// array follows creation order. Each entry has the shape {opk, shortCut: {name,
			// info}}.
			DynamicObject[] dyObjects = BusinessDataServiceHelper.load("bd_shortcuts", selectProperties, null,
					"createdate");
			for (DynamicObject dyObject : dyObjects) {
				JSONObject btnSettingJsonBtn = new JSONObject();
				JSONObject btnSettingJsonshortCut = new JSONObject();
				btnSettingJsonBtn.put("opk", dyObject.get("operationnum"));
				btnSettingJsonshortCut.put("name", dyObject.get("shortcut"));
				// keycode holds JSON text that becomes the nested info object. A null keycode
				// raises NullPointerException and malformed text raises a fastjson exception, and
				// neither is a KDException, so neither is caught below.
				btnSettingJsonshortCut.put("info", JSONObject.parseObject(dyObject.get("keycode").toString()));
				btnSettingJsonBtn.put("shortCut", btnSettingJsonshortCut);
				objects.add(btnSettingJsonBtn);
			}
			btnSettingJsonObj.put("btnSetting", objects);

			JSONObject jsonObjAdS = new JSONObject();
			String selectPropertiesAd = "nextfield,nextfieldentry,autotonext,autoaddentry";
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_advancesetting", selectPropertiesAd,
					new QFilter[] { new QFilter("user.id", "=", RequestContext.get().getCurrUserId()) });
			// Every matching record overwrites the same four keys, so the last record loaded wins.
			// When the user has no record, advanceSetting stays an empty object.
			for (DynamicObject object : dynamicObjects) {
				jsonObjAdS.put("enterToNextField", object.get("nextfield"));
				jsonObjAdS.put("enterToNextFieldInEntry", object.get("nextfieldentry"));
				jsonObjAdS.put("selectedAndAutoToNext", object.get("autotonext"));
				jsonObjAdS.put("autoAddRowInEntry", object.get("autoaddentry"));
			}
			btnSettingJsonObj.put("advanceSetting", jsonObjAdS);
			return btnSettingJsonObj;
		} catch (KDException e) {
			// The message is logged at info level, and the caller receives null instead of a
			// partial object.
			log.info(e.getMessage());
			return null;
		}
	}
}
