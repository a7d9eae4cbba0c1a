package kd.bos.portal.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Carries an enum's display text with its resource key, loaded in the current language on demand.
 */
public class MultiLangEnumBridge {
	private String description;
	private String resourceID;
	private String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	/**
	 * The text is looked up on every call, so it follows the language of the calling request. No
	 * format arguments are passed.
	 */
	public String loadKDString() {
		return ResManager.loadKDString(this.description, this.resourceID, this.systemType, new Object[0]);
	}
}
