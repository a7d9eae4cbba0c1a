// Stand-in form view: controls, model, plug-ins, messages, client actions and child forms of one page.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import host.DataModel;
import host.FormDef;
import host.Host;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {
	public final FormDef def;
	public final FormShowParameter param;
	public final DataModel model;
	public final Map<String, Control> controls = new LinkedHashMap<>();
	public final List<IFormPlugin> plugins = new ArrayList<>();
	public final Map<String, String> pageCache = new LinkedHashMap<>();
	/** Messages shown, as "kind: text". */
	public final List<String> messages = new ArrayList<>();
	/** Client actions sent, as "name: param". */
	public final List<String> actions = new ArrayList<>();
	public final List<FormView> children = new ArrayList<>();
	public final Map<String, Boolean> visible = new LinkedHashMap<>();
	public final Map<String, Boolean> enabled = new LinkedHashMap<>();
	public ConfirmCallBackListener pendingConfirm;
	public Object returnData;
	public boolean closed;
	public String cancelMessage;

	public FormView(FormDef def, FormShowParameter param) {
		this.def = def;
		this.param = param;
		this.model = new DataModel(def);
		model.setChangeListener((key, oldValue, newValue, row) -> {
			IDataEntityProperty prop = () -> key;
			PropertyChangedArgs e = new PropertyChangedArgs(prop,
					new ChangeData[] { new ChangeData(Math.max(row, 0), oldValue, newValue) });
			firePlugins(p -> p.propertyChanged(e));
		});
	}

	/** Runs an event on each plug-in, in order. */
	public void firePlugins(Consumer<IFormPlugin> event) {
		for (IFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	@Override
	public String getPageId() {
		return param.getPageId();
	}

	@Override
	public String getEntityId() {
		return def.entity();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			public String get(String key) {
				return pageCache.get(key);
			}

			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return key == null ? null : (T) controls.get(key.toLowerCase(Locale.ROOT));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == IClientViewProxy.class) {
			return (T) (IClientViewProxy) (name, p) -> actions.add(name + ": " + Host.text(p));
		}
		throw new UnsupportedOperationException("no service " + type.getName());
	}

	@Override
	public IFormView getParentView() {
		return Host.view(param.getParentPageId());
	}

	@Override
	public IFormView getView(String pageId) {
		return Host.view(pageId);
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return Host.view(pageId);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		parameter.setParentPageId(getPageId());
		parameter.setParentFormId(param.getFormId());
		parameter.setRootPageId(param.getRootPageId() == null ? getPageId() : param.getRootPageId());
		children.add(Host.open(parameter));
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		FormView parent = Host.view(param.getParentPageId());
		if (parent != null && param.getCloseCallBack() != null) {
			Object target = param.getCloseCallBack().getPlugin();
			ClosedCallBackEvent e = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
			parent.firePlugins(p -> {
				if (p == target || p.getClass().getName().equals(target)) {
					p.closedCallBack(e);
				}
			});
		}
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	@Override
	public void sendFormAction(IFormView view) {
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key.toLowerCase(Locale.ROOT), visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key.toLowerCase(Locale.ROOT), enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(key.toLowerCase(Locale.ROOT) + "[" + row + "]", enable);
		}
	}

	@Override
	public void showMessage(String message) {
		messages.add("message: " + message);
	}

	@Override
	public void showTipNotification(String message) {
		messages.add("tip: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		messages.add("success: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		messages.add("error: " + message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		messages.add("confirm(" + options + "): " + message);
		pendingConfirm = listener;
	}

	/** Host side: the event object passed to lifecycle events. */
	public EventObject event() {
		return new EventObject(this);
	}
}
