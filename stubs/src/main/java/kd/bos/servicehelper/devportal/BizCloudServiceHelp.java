// Stand-in cloud service: the clouds of the store (bos_devportal_bizcloud) in seq order.
package kd.bos.servicehelper.devportal;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BizCloudServiceHelp {
	/** Rows of id, number, name (text). */
	public static DynamicObjectCollection getAllBizClouds() {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject cloud : Store.find("bos_devportal_bizcloud", null, "seq")) {
			DynamicObject r = rows.addNew();
			r.set("id", cloud.getString("id"));
			r.set("number", cloud.getString("number"));
			r.set("name", host.Host.text(cloud.get("name")));
		}
		return rows;
	}
}
