/*
 * My-apps plugin whose only change to inherited behaviour is reporting that it runs in the new
 * portal.
 */
package kd.bos.portal.pluginnew.newmainpage;

import kd.bos.portal.pluginnew.common.MyAppAbstract;

public class MyAppNewPlugin extends MyAppAbstract {

	@Override
	public boolean isNewPortal() {
		return true;
	}
}
