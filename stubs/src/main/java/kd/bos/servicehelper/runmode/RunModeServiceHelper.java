// Stand-in run mode: the platform runs in single-org ("galaxy") mode when store entity bos_runmode holds a row with mode "galaxy".
package kd.bos.servicehelper.runmode;

import host.Store;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
	public static boolean isGalaxyMode() {
		return !Store.find("bos_runmode", new QFilter("mode", "=", "galaxy")).isEmpty();
	}
}
