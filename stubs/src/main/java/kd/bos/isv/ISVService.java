// Stand-in ISV service: this environment's developer (store entity bos_isvinfo: number), none when not set.
package kd.bos.isv;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ISVService {
	public static ISVInfo getISVInfo() {
		List<DynamicObject> rows = host.Store.find("bos_isvinfo");
		return new ISVInfo(rows.isEmpty() ? null : rows.get(0).getString("number"));
	}
}
