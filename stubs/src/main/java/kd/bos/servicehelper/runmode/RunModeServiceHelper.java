// Stand-in run mode: the platform runs in single-org mode when store entity bos_runmode holds a row with mode "singleorg".
package kd.bos.servicehelper.runmode;

import host.Store;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
	public static boolean isGalaxyMode() {
		return !Store.find("bos_runmode", new QFilter("mode", "=", "singleorg")).isEmpty();
	}
}
