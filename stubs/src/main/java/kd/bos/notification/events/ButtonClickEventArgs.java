// Stand-in notification button click: the button's key and the notification's id.
package kd.bos.notification.events;

public class ButtonClickEventArgs {
	private final String buttonKey;
	private final String notificationId;

	public ButtonClickEventArgs(String notificationId, String buttonKey) {
		this.notificationId = notificationId;
		this.buttonKey = buttonKey;
	}

	public String getButtonKey() {
		return buttonKey;
	}

	public String getNotificationId() {
		return notificationId;
	}
}
