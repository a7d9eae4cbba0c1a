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

	default void showSuccessNotification(String message, int milliseconds) {
		showSuccessNotification(message);
	}

	void showErrorNotification(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	/** An error box with a title (host: shown as an error notification). */
	default void showErrMessage(String errorMessage, String title) {
		showErrorNotification(title + " " + errorMessage);
	}

	default void showConfirm(String message, MessageBoxOptions options) {
		showConfirm(message, options, null);
	}

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps, String customVaule);

	default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps) {
		showConfirm(message, detail, options, confirmTypes, listener, btnNameMaps, null);
	}

	kd.bos.form.control.Control getRootControl();

	kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey);

	kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey, kd.bos.entity.operate.OperateOption option);

	void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String operationName);

	/** Makes controls built at run time known to the view (found by their keys). */
	default void createControlIndex(java.util.List<kd.bos.form.control.Control> items) {
	}

	default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
	}

	/** Schedules a call-back from the browser after the given delay (host: FormView keeps it until Host.clientCallBacks). */
	default void addClientCallBack(String name, int milliSecond) {
	}

	/** Schedules a call-back from the browser at once. */
	default void addClientCallBack(String name) {
		addClientCallBack(name, 0);
	}

	/** Opens a URL in a new browser tab (host: FormView sends it as a client action). */
	/** A loading mask over the page (not pictured). */
	default void showLoading(kd.bos.dataentity.entity.LocaleString tips) {
	}

	default void hideLoading() {
	}

	/** A command the browser runs (kept as a client action). */
	default void executeClientCommand(String command, Object... args) {
		getService(IClientViewProxy.class).addAction(command, java.util.Arrays.asList(args));
	}

	default void showMessage(String message, String detail, MessageTypes type) {
		showMessage(detail == null || detail.isEmpty() ? message : message + " (" + detail + ")");
	}

	default void openUrl(String url) {
	}

	default void showTipNotification(String message, Integer delay) {
		showTipNotification(message);
	}

	/** The client actions queued since the previous hand-over. */
	default Object getActionResult() {
		return null;
	}

	default void cacheFormShowParameter() {
	}

	/** Brings the view's tab to the front. */
	default void activate() {
	}

	default IFormView getMainView() {
		return null;
	}
}
