/*
 * Opens an application's home inside the form view registered under the given page id, using the
 * "appid" and "appname" entries of the request parameters.
 */
package kd.bos.mservice.portal;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.portal.util.OpenPageUtils;

public class PortalServiceImpl{
	// 日志
	private static final Log log = LogFactory.getLog(PortalServiceImpl.class);
	
	public String openAppHome(String pageId, Map<String, Object> dataParams) {
		try {
			SessionManager sm = SessionManager.getCurrent();
			sm.setRequestThread(true);
			IFormView formView = sm.getView(pageId);
			// With no view for the page id, nothing is opened and an empty string is still
			// returned.
			if (formView != null) {
				String appId = (String) dataParams.get("appid");
				String appName = (String) dataParams.get("appname");				
				OpenPageUtils.openApp(appId, null, null, formView, appName);
			}
			return "";
		} catch (KDException ex) {
			log.error(ex);
			throw ex;
		}
	}
}
