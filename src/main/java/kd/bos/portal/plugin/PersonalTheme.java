/*
 * Lists the four fixed personal-center themes. Each one pairs a theme value, a multi-language name
 * bridge (default text, resource key, project "bos-portal-plugin"), a thumbnail path, a header
 * background path and a hex colour. Fields are set only by the constructor, and the setters are
 * private, so code outside the enum can only read them.
 */
package kd.bos.portal.plugin;

import kd.bos.portal.model.MultiLangEnumBridge;

/**
 * 个人中心主题设置
 */
public enum PersonalTheme {

	// 活力橙
	ORANGE("orange", new MultiLangEnumBridge("活力橙", "PersonalTheme_0", Constants.BOS_PORTAL_PLUGIN),
			"/private/orange_160_90.png","/private/PersonalCenterorange.png","#FD8656"),

	// 商务蓝
	BLUE("blue", new MultiLangEnumBridge("商务蓝", "PersonalTheme_1", Constants.BOS_PORTAL_PLUGIN),
			"/private/blue_160_90.png","/private/PersonalCenterblue.png","#5683F4"),

	// 典雅紫
	PURPLE("purple", new MultiLangEnumBridge("典雅紫", "PersonalTheme_2", Constants.BOS_PORTAL_PLUGIN),
			"/private/purple_160_90.png","/private/PersonalCenterpurple.png","#696AFC"),

	// 清新绿
	GREEN("green", new MultiLangEnumBridge("清新绿", "PersonalTheme_3", Constants.BOS_PORTAL_PLUGIN),
			"/private/green_160_90.png","/private/PersonalCentergreen.png","#2AC493");

	private String theme;//对应用户设置的主题值
	private MultiLangEnumBridge	bridge;//主题名称
	private String img;//图片
	private String background;//头部背景
	private String color;//代码中首页中主要颜色值需要与之保持一致

	private PersonalTheme(String theme, MultiLangEnumBridge bridge,
			String img,String background,String color) {
		this.theme = theme;
		this.bridge = bridge;
		this.img = img;
		this.background = background;
		this.color = color;
	}

	public String getTheme() {
		return theme;
	}

	private void setTheme(String theme) {
		this.theme = theme;
	}

	public MultiLangEnumBridge getBridge() {
		return bridge;
	}

	private void setBridge(MultiLangEnumBridge bridge) {
		this.bridge = bridge;
	}

	public String getImg() {
		return img;
	}

	private void setImg(String img) {
		this.img = img;
	}

	public String getBackground() {
		return background;
	}

	private void setBackground(String background) {
		this.background = background;
	}

	public String getColor() {
		return color;
	}

	private void setColor(String color) {
		this.color = color;
	}

	/**
	 * The nested holder supplies the project name as a compile-time constant shared by all four
	 * name bridges.
	 */
	private static class Constants {

		public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	}
}
