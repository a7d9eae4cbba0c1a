/*
 * Runs the inherited new-data initialization only when the developer identifier from AppUtils
 * equals one fixed value. For any other identifier, creating new data does nothing here.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;

import kd.bos.devportal.common.util.AppUtils;
import kd.bos.portal.pluginnew.common.GridContainerAbstract;

public class DevportalMainGridContainerPlugin extends GridContainerAbstract {


	@Override
	public void afterCreateNewData(EventObject e) {


		// 如果是标品，需要初始化数据
		String isv = AppUtils.getDeveloperInfo();
		if ("kingdee".equals(isv)) {

			super.afterCreateNewData(e);
			return;
		}

	}
}
