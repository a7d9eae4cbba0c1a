// Stand-in developer identity helper: the developer set in the development platform (as kd.bos.isv.ISVService: store bos_isvinfo).
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {
	public static ISVInfo getISVInfo() {
		return ISVService.getISVInfo();
	}
}
