// Stand-in notification form info: the notification a form shows.
package kd.bos.notification;

public class NotificationFormInfo {
	private NotificationBody notification;

	public NotificationBody getNotification() {
		return notification;
	}

	public void setNotification(NotificationBody notification) {
		this.notification = notification;
	}
}
