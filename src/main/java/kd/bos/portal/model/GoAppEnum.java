package kd.bos.portal.model;

/**
 * 用户跳转应用
 *
 */
public enum GoAppEnum {
	/**
	 * 从新门户跳转应用场景
	 */
	NewPortalOpen,
	
	/**
	 * 从新门户跳转应用场景
	 * 新开窗口
	 */
    NewPortalNewWindowOpen,

    /**
     * 从旧门户跳转应用场景
     */
    OldPortalOpen;
}
