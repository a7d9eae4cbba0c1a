// Stand-in app info: one bos_devportal_bizapp row as the app metadata cache gives it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
	private final DynamicObject row;
	private final String homeNum;

	public AppInfo(DynamicObject row, String homeNum) {
		this.row = row;
		this.homeNum = homeNum;
	}

	public String getId() {
		return row.getString("id");
	}

	public String getNumber() {
		return row.getString("number");
	}

	public LocaleString getName() {
		return row.getLocaleString("name");
	}

	public String getCloudId() {
		return AppMetadataCache.idOf(row.get("bizcloud"));
	}

	/** The number of the app's cloud (bos_devportal_bizcloud). */
	public String getCloudNum() {
		DynamicObject cloud = row.get("bizcloud") instanceof DynamicObject ? (DynamicObject) row.get("bizcloud")
				: getCloudId() == null ? null : host.Store.get("bos_devportal_bizcloud", getCloudId());
		return cloud == null ? null : cloud.getString("number");
	}

	/** The bos_formmeta id of the app's home page. */
	public String getHomeId() {
		return row.getString("mainformid");
	}

	/** The form number of the app's home page. */
	public String getHomeNum() {
		return homeNum;
	}

	public Short getSeq() {
		return (short) row.getInt("seq");
	}

	/** The app id of the metadata: the app's number. */
	public String getAppId() {
		return getNumber();
	}

	/** How the app opens (opentype; "1": in the current window). */
	public String getOpenType() {
		return row.getString("opentype");
	}

	/** The kind of home page (mainformtype; "1": a URL). */
	public String getMainFormType() {
		return row.getString("mainformtype");
	}

	/** Deployed in the runtime: unless the row says realruntime false. */
	public boolean isRealRuntime() {
		return !Boolean.FALSE.equals(row.get("realruntime"));
	}

	public boolean isAllUserApp() {
		return row.getBoolean("alluserapp");
	}

	public String getUserType() {
		return row.getString("usertype");
	}

	public String getImage() {
		return row.getString("image");
	}

	public LocaleString getDescription() {
		return row.getLocaleString("description");
	}

	public String getIsv() {
		return row.getString("isv");
	}

	public String getHomeURL() {
		return row.getString("homeurl");
	}
}
