// Stand-in notification: title, content, icon, buttons and the class that handles their clicks.
package kd.bos.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationBody {
	private String appId, title, notificationId, content, iconType, clickClassName;
	private final List<ButtonInfo> buttons = new ArrayList<>();

	public static class ButtonInfo {
		private String key, text;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIconType() {
		return iconType;
	}

	public void setIconType(String iconType) {
		this.iconType = iconType;
	}

	public String getClickClassName() {
		return clickClassName;
	}

	public void setClickClassName(String clickClassName) {
		this.clickClassName = clickClassName;
	}

	public List<ButtonInfo> getButtonInfos() {
		return buttons;
	}

	public void addButtonInfo(ButtonInfo button) {
		buttons.add(button);
	}
}
