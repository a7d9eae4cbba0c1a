/*
 * Handles button clicks on a login-IP notification. The detail button opens a fixed menu page with
 * the current user's ID as a custom parameter, then marks the notification ignored for that user
 * so it is not shown again. The ignore key and any other key take no action here.
 */
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.notification.AbstractNotificationClick;
import kd.bos.notification.events.ButtonClickEventArgs;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

public class LoginIpMessagePlugin extends AbstractNotificationClick {
	
	public void buttonClick(ButtonClickEventArgs e) {
		String key = e.getButtonKey();
		switch (key) {
		case "detail":
			Map<String, Object> customparameters = new HashMap<>(2);
			customparameters.put("userId", RequestContext.get().getUserId());
			OpenPageUtils.openMenu(getFormView(), "1370987127881348096", "18XSXYEL8//U", customparameters);
			// 查看详情后忽略消息，不再提醒
			NotificationServiceHelper.sendIgnoreNotification(RequestContext.get().getUserId(), "1");
			break;
		case "ignore":
		default:
			break;
		}
	}

}
