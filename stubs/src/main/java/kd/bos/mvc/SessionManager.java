// Stand-in page session: finds the open views and their show parameters by page id (through host.Host).
package kd.bos.mvc;

import host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getView(String pageId) {
		return Host.view(pageId);
	}

	public IFormView getViewNoPlugin(String pageId) {
		return Host.view(pageId);
	}

	public FormShowParameter getFormShowParameter(String pageId) {
		IFormView view = Host.view(pageId);
		return view == null ? null : view.getFormShowParameter();
	}

	/** Marks the calling thread as serving a client request (nothing to do in the stand-in). */
	public void setRequestThread(boolean requestThread) {
	}
}
