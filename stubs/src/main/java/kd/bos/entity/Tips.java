// Stand-in tips of a control: the text a control shows as its hint.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
	private String type;
	private LocaleString content;
	private boolean link;
	private boolean showIcon;
	private boolean isConfirm;

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(LocaleString content) {
		this.content = content;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}

	public void setIsConfirm(boolean isConfirm) {
		this.isConfirm = isConfirm;
	}

	@Override
	public String toString() {
		return type + ":" + (content == null ? null : content.getLocaleValue());
	}
}
