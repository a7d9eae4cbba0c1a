/*
 * Display units for scaling numbers, each pairing a multiplier with a localized label that getName
 * looks up by multiplier.
 */
package kd.bos.portal.model;

public enum UnitEnum {
	Default(1, new MultiLangEnumBridge("", null, null)),
	Thousand(1000,new MultiLangEnumBridge("千","UnitEnum_0","bos-portal-plugin")),
	TenThousand(10000,new MultiLangEnumBridge("万","UnitEnum_1","bos-portal-plugin")),
	Million(100000,new MultiLangEnumBridge("十万","UnitEnum_2","bos-portal-plugin"));

	private Integer value;
	private MultiLangEnumBridge bridge;

	public Integer getValue() {
		return value;
	}

	private UnitEnum(Integer value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	/**
	 * Returns null for a null or unmatched multiplier, otherwise the label of the first constant
	 * whose value equals it; for example getName(1000) gives the Thousand label.
	 */
	public static String getName(Integer value) {
		if(value==null){
			return null;
		}
		for (UnitEnum c : UnitEnum.values()) {
			if (c.getValue().equals(value)) {
				return c.bridge.loadKDString();
			}
		}
		return null;
	}
	private static class Constants {
		public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	}
}
