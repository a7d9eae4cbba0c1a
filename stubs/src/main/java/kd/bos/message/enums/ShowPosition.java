// Stand-in position where a system notice shows.
package kd.bos.message.enums;

public enum ShowPosition {
	CENTER("center"), RIGHTBOTTOM("rightbottom");

	private final String showType;

	ShowPosition(String showType) {
		this.showType = showType;
	}

	public String getShowType() {
		return showType;
	}
}
