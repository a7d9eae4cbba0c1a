/*
 * Switches a user between the new portal (home_page) and the old console (pc_main_console).
 * refreshPortal stores the choice through saveCommonSetting in the user's bos_user_params_config
 * record. After a successful save of usenewportal, the user's cached portal setting and
 * message-centre top ids are cleared. refreshPortal then makes the client open the matching portal
 * URL. When the user leaves the new portal, a background task may send a system notice asking them
 * to refresh their other pages.
 */
package kd.bos.portal.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.enums.ShowPosition;
import kd.bos.message.util.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 控制新门户开关
 *
 */
public class NewPortalUtils {
	private static final Log logger = LogFactory.getLog(NewPortalUtils.class);

	/**
	 * 刷新门户页面
	 * @param formView
	 * @param isSupportNewPortal
	 */
	public static void refreshPortal(IFormView formView, boolean isSupportNewPortal) {
		// Read before saving, so it reflects the portal in use before this switch; the notice
		// condition below depends on that order.
		boolean isCurrentNewPortal = ParameterService.isSupportNewPortal();

		// 将开关存储在参数配置中，保存后移除缓存
		saveCommonSetting("usenewportal", isSupportNewPortal);
		// 当前使用老门户时，刷新页面时需要通知其他页面进行刷新

		// 添加打开url的事件
		IClientViewProxy proxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
		Map<String, String> mpURL = new HashMap<String, String>(2);
		RequestContext context = RequestContext.get();
		String url = context.getClientFullContextPath();
		// The full client context path plus a formId query picks the landing form; for example,
		// /app becomes /app?formId=home_page.
		if (isSupportNewPortal) {
			url = url + "?formId=home_page";
		} else {
			url = url + "?formId=pc_main_console";
		}
		logger.info("NewPortalUtils--openUrl:" + url);
		mpURL.put("url", url);
		mpURL.put("openStyle", "0");
		proxy.addAction("openUrl", mpURL);

		// 只有切换旧门户并且当前门户是新门户时进行提醒
		if (!isSupportNewPortal && isCurrentNewPortal) {
			// Runs on a thread pool instead of in this request.
			ThreadPools.executeOnce("sendRefreshMessage", () -> {
				sendRefreshMessage();
			});
		}

	}

	/**
	 * 移除缓存
	 */
	private static void removeCache() {
		// Clears the per-user newportal setting cache and the message-centre top ids cache so the
		// next read reflects the saved flag.
		RequestContext rc = RequestContext.get();
		Long userId = rc.getCurrUserId();
		ParameterService.removeNewPortalSetting(rc.getAccountId(), "newportal", (userId + ""));
		MessageCenterServiceHelper.clearMsgPersonalTopIdsCache(userId);
	}


	/**
	 * 保存参数配置
	 *
	 */
	public static void saveCommonSetting(String propertyName, Object value) {
		// Loads only the requested property of the user's record. If no record exists, a new one
		// with userid set is created; either way the value is set before saving.
		RequestContext rc = RequestContext.get();
		Long userId = rc.getCurrUserId();

		String entityId = "bos_user_params_config";


		QFilter filter = new QFilter("userid", "=", userId);

		DynamicObject userConfig = BusinessDataServiceHelper.loadSingle(entityId, propertyName, new QFilter[]{filter});

		if (userConfig == null) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
			userConfig = new DynamicObject(dt);
			userConfig.set("userid", userId);
			userConfig.set(propertyName, value);

		} else {
			userConfig.set(propertyName, value);
		}

		logger.info(String.format("NewPortalUtils--saveCommonSetting, key:%s, value:%s, accountId:%s, userId:%s", propertyName, value, rc.getAccountId(), userId));

		// Errors are logged and swallowed, so refreshPortal still redirects even if the flag was
		// not saved; the caches are cleared only after a successful save.
		try {
			SaveServiceHelper.save(new DynamicObject[]{userConfig});

			// 保存成功后移除缓存
			if ("usenewportal".equals(propertyName)) {
				removeCache();
			}
		} catch (Exception e) {
			logger.error("NewPortalUtils--saveUserConfig--error", e);
		}
	}

	/**
	 * Skips the notice only when the user has exactly one session with exactly one socket; any
	 * other combination sends it.
	 */
	private static void sendRefreshMessage() {
		// 1.只有当只有一个socket时不需要发送
		RequestContext rc = RequestContext.get();
		String[] sessionIds = WebSocketIdReader.getWSSessionIdByUser(rc.getAccountId(), rc.getUserId());
		if (sessionIds.length == 1) {
			List<String> socketIds = WebSocketIdReader.getWebSocketIds(rc.getAccountId(), sessionIds[0]);
			if (socketIds.size() == 1) {
				logger.info("only one socket, no need to send msg");
				return;
			}
		}
		// 2.构造消息
		logger.info("send refresh msg");
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setType("notice");
		messageInfo.setNotifyType("sysnotice");
		messageInfo.setTitle(ResManager.loadKDString("温馨提醒", "NewPortalUtils_1", "bos-portal-plugin", new Object[0]));
		messageInfo.setContent(ResManager.loadKDString("当前用户已切换到旧门户模式，为保证良好的使用体验，请及时刷新页面。", "NewPortalUtils_2", "bos-portal-plugin", new Object[0]));

		Map<String, Object> params = new HashMap<>();
		Map<String, Object> systemNotice = new HashMap<>();
		systemNotice.put("showType", ShowPosition.CENTER.getShowType());
		// 600000 ms keeps the centred notice up for ten minutes.
		systemNotice.put("timeOut", 600000);
		params.put("systemNotice", systemNotice);
		messageInfo.setParams(params);

		// Addressed to the current user only.
		messageInfo.setUserIds(Collections.singletonList(rc.getCurrUserId()));
		MessageUtils.sendMessage(messageInfo);

	}
}
