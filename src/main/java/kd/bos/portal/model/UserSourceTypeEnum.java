/*
 * Login source types, each pairing a localized label with an integer code; the static
 * getLoginSourceTypeValue maps a code back to its label.
 */
package kd.bos.portal.model;

public enum UserSourceTypeEnum {

	YZJScanCode_Public(new MultiLangEnumBridge("云之家扫码登录",
			"UserSourceTypeEnum_0", "bos-portal-plugin"), 0),

	YZJScan_Private(new MultiLangEnumBridge("云之家扫码登录（私有云）",
			"UserSourceTypeEnum_1", "bos-portal-plugin"), 1),

	KingdeeCloud_Cosmic(new MultiLangEnumBridge("金蝶云账号登录",
			"UserSourceTypeEnum_2", "bos-portal-plugin"), 2),

	/**
	 * The codes skip 3 and 6, so those numbers match no constant.
	 */
	Face(new MultiLangEnumBridge("人脸登录", "UserSourceTypeEnum_3",
			"bos-portal-plugin"), 4),

	VoiceprintRecognition(new MultiLangEnumBridge("声纹登录",
			"UserSourceTypeEnum_4", "bos-portal-plugin"), 5),

	SMS(new MultiLangEnumBridge("短信登录", "UserSourceTypeEnum_6",
			"bos-portal-plugin"), 7);

	private MultiLangEnumBridge bridge;
	/**
	 * 登录方式
	 */
	private int type;

	private UserSourceTypeEnum(MultiLangEnumBridge bridge, int type) {
		this.bridge = bridge;
		this.type = type;
	}

	public String getLoginSourceTypeValue() {
		return this.bridge.loadKDString();
	}

	public int getType() {
		return type;
	}

	private void setType(int type) {
		this.type = type;
	}

	/**
	 * Scans the constants in declaration order and returns the label of the first with that code,
	 * or null if none matches; for example 4 yields the Face label and 3 yields null.
	 */
	public static String getLoginSourceTypeValue(int type) {
		for (UserSourceTypeEnum e : UserSourceTypeEnum.values()) {
			if (type == e.getType()) {
				return e.getLoginSourceTypeValue();
			}
		}
		return null;
	}

	private static class Constants {
		public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	}
}
