// Stand-in notification click handler: gets the clicks on a notification's buttons, with the view it shows on.
package kd.bos.notification;

import kd.bos.form.IFormView;
import kd.bos.notification.events.ButtonClickEventArgs;

public abstract class AbstractNotificationClick {
	private IFormView formView;

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public void buttonClick(ButtonClickEventArgs e) {
	}
}
