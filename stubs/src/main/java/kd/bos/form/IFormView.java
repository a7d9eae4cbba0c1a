// Stand-in view of an open form: its controls, model, messages and child forms.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	<T extends Control> T getControl(String key);

	<T> T getService(Class<T> type);

	IFormView getParentView();

	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	void showForm(FormShowParameter parameter);

	void close();

	void returnDataToParent(Object data);

	void sendFormAction(IFormView view);

	void updateView();

	void updateView(String key);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void showMessage(String message);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showErrorNotification(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);
}
