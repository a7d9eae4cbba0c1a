// Stand-in base of form plug-ins: the view, its model and controls, and empty event handlers.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
	private IFormView view;

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c instanceof Toolbar) {
				((Toolbar) c).addItemClickListener(this);
			}
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void afterLoadData(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	@Override
	public void customEvent(CustomEventArgs e) {
	}

	@Override
	public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs e) {
	}

	@Override
	public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}
}
