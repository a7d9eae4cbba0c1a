// Stand-in form plug-in: the events the host fires on a form, in platform order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
	void setView(IFormView view);

	default void initialize() {
	}

	default void registerListener(EventObject e) {
	}

	default void preOpenForm(PreOpenFormEventArgs e) {
	}

	default void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
	}

	default void afterCreateNewData(EventObject e) {
	}

	default void afterLoadData(EventObject e) {
	}

	default void beforeBindData(EventObject e) {
	}

	default void afterBindData(EventObject e) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	default void closedCallBack(ClosedCallBackEvent e) {
	}

	default void confirmCallBack(MessageBoxClosedEvent e) {
	}

	default void clientCallBack(kd.bos.form.events.ClientCallBackEvent e) {
	}

	default void customEvent(CustomEventArgs e) {
	}

	default void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs e) {
	}

	default void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs e) {
	}

	/** Asked for the control of a key the form's metadata does not hold (FormView.getControl). */
	default void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
	}

	default void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) {
	}
}
