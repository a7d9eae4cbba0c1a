// Stand-in app metadata: one bos_devportal_bizapp row with its app element.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppElement;

public class AppMetadata {
	private final DynamicObject row;

	public AppMetadata(DynamicObject row) {
		this.row = row;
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

	public String getIsv() {
		return row.getString("isv");
	}

	public String getBizCloudID() {
		Object c = row.get("bizcloud");
		return c instanceof DynamicObject ? ((DynamicObject) c).getString("id") : c == null ? null : c.toString();
	}

	public AppElement getAppElement() {
		return new AppElement(row);
	}
}
