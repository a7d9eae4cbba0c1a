// Stand-in notification service: notifications sent to users are kept in store bos_notification (user, notificationid, title, content, buttons, clickclass, ignored).
package kd.bos.servicehelper.notification;

import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationFormInfo;

public class NotificationServiceHelper {
	public static void sendNotification(List<String> userIds, NotificationFormInfo info) {
		NotificationBody n = info.getNotification();
		String buttons = n.getButtonInfos().stream().map(b -> b.getKey() + ":" + b.getText()).collect(Collectors.joining(","));
		for (String userId : userIds) {
			Store.put("bos_notification", "user", userId, "notificationid", n.getNotificationId(), "title", n.getTitle(),
					"content", n.getContent(), "buttons", buttons, "clickclass", n.getClickClassName(), "ignored", false);
		}
	}

	/** The user will not be reminded of the notification again. */
	public static void sendIgnoreNotification(String userId, String notificationId) {
		for (DynamicObject row : Store.find("bos_notification")) {
			if (userId.equals(row.getString("user")) && notificationId.equals(row.getString("notificationid"))) {
				row.set("ignored", true);
				Store.save(row);
			}
		}
	}
}
