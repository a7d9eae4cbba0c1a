// Stand-in app element: the app's own settings (home page, users, image) from its bos_devportal_bizapp row.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppElement {
	private final DynamicObject row;

	public AppElement(DynamicObject row) {
		this.row = row;
	}

	public String getId() {
		return row.getString("id");
	}

	public LocaleString getName() {
		return row.getLocaleString("name");
	}

	/** The bos_formmeta id of the app's home page. */
	public String getMainFormID() {
		return row.getString("mainformid");
	}

	public boolean getAllUserApp() {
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

	public int getSeq() {
		return row.getInt("seq");
	}
}
