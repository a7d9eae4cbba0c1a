package kd.bos.portal.service.bo;

import java.util.Date;

/**
 * 
 *系统版本
 *
 */
public class Version {

	/**
	 * id
	 */
	private String id;
	/**
	 * 系统版本号
	 */
	private String ownVersion;
	/**
	 * 产品编码
	 */
	private String productNumber;
	/**
	 * 升级时间
	 */
	private Date upgradeTime;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		// Returns the ownVersion field; the accessor pair is named version while the field is
		// ownVersion, so anything mapping by property name sees "version".
		return ownVersion;
	}

	/**
	 * @param ownVersion
	 *            the version to set
	 */
	public void setVersion(String ownVersion) {
		// Stores into ownVersion; getVersion reads the same field back unchanged.
		this.ownVersion = ownVersion;
	}

	/**
	 * @return the productNumber
	 */
	public String getProductNumber() {
		return productNumber;
	}

	/**
	 * @param productNumber
	 *            the productNumber to set
	 */
	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	/**
	 * @return the upgradeTime
	 */
	public Date getUpgradeTime() {
		return upgradeTime;
	}

	/**
	 * @param upgradeTime
	 *            the upgradeTime to set
	 */
	public void setUpgradeTime(Date upgradeTime) {
		// The Date reference is stored as given, so later changes to the caller's Date object show
		// through getUpgradeTime.
		this.upgradeTime = upgradeTime;
	}

}
