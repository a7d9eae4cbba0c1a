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
import kd.bos.form.ShowType;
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
	/** Call-backs scheduled with addClientCallBack, not yet called back (Host.clientCallBacks). */
	public final List<String> clientCallBacks = new ArrayList<>();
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
		Host.enter();
		try {
			for (IFormPlugin p : new ArrayList<>(plugins)) {
				event.accept(p);
			}
		} finally {
			Host.leave();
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
		if (key == null) {
			return null;
		}
		Control c = controls.get(key.toLowerCase(Locale.ROOT));
		if (c == null) {
			// a key the metadata does not hold: the plug-ins may supply its control (kept from then on)
			kd.bos.form.events.OnGetControlArgs e = new kd.bos.form.events.OnGetControlArgs(key);
			firePlugins(p -> p.onGetControl(e));
			c = e.getControl();
			if (c != null) {
				controls.put(key.toLowerCase(Locale.ROOT), c);
			}
		}
		return (T) c;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == IClientViewProxy.class) {
			return (T) new ClientViewProxy((name, p) -> {
				actions.add(name + ": " + Host.text(p));
				if ("u".equals(name) && p instanceof Map && ((Map<?, ?>) p).get("k") != null
						&& controls.get(String.valueOf(((Map<?, ?>) p).get("k")).toLowerCase(Locale.ROOT)) != null) {
					// an update of a control's data (carousels): the control shows it
					controls.get(String.valueOf(((Map<?, ?>) p).get("k")).toLowerCase(Locale.ROOT)).getState().put("data", ((Map<?, ?>) p).get("data"));
				}
				if ("addClientCallBack".equals(name) && p instanceof Map) {
					// the browser calls back the named client call-back (Host.clientCallBacks)
					clientCallBacks.add(String.valueOf(((Map<?, ?>) p).get("name")));
				}
			});
		}
		if (type == IFormController.class) {
			return (T) (IFormController) () -> Host.loadData(this);
		}
		if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
			return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
		}
		if (type == IPageCache.class) {
			return (T) getPageCache();
		}
		throw new UnsupportedOperationException("no service " + type.getName());
	}

	/** The main page the view was opened in: its root page (none for a root page). */
	@Override
	public IFormView getMainView() {
		return Host.view(param.getRootPageId());
	}

	/**
	 * The delay is ignored in this stub and only the name is recorded, while the platform calls
	 * the plug-in back after milliSecond milliseconds.
	 */
	@Override
	public void addClientCallBack(String name, int milliSecond) {
		clientCallBacks.add(name);
	}

	@Override
	public void openUrl(String url) {
		actions.add("openUrl: " + url);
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
		// a form sent to the client (grid cards) is created by the client after the response: when the current event ends
		if (parameter.isSendToClient() && parameter.getOpenStyle().getShowType() == ShowType.InContainer && Host.defer(this, parameter)) {
			return;
		}
		// as in the platform, the parameter reaches the shown form through JSON: list values arrive as JSON arrays
		parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.List && !(v instanceof com.alibaba.fastjson.JSONArray)
				? com.alibaba.fastjson.JSON.toJSON(v) : v);
		parameter.setParentPageId(getPageId());
		parameter.setParentFormId(param.getFormId());
		parameter.setRootPageId(param.getRootPageId() == null ? getPageId() : param.getRootPageId());
		FormView child = Host.open(parameter);
		children.add(child);
		ShowType st = parameter.getOpenStyle().getShowType();
		FormView main = getMainView() == null ? this : (FormView) getMainView();
		if ((st == ShowType.NewTabPage || st == ShowType.MainNewTabPage) && parameter.getOpenStyle().getTargetKey() != null) {
			main.tabs.add(child);
		}
	}

	/** Tabs opened into a tab container of this main view, by it or by the pages inside it. */
	public final List<FormView> tabs = new ArrayList<>();

	private int handedOver;

	/** The client actions queued since the previous hand-over (the open's response, or the last call). */
	@Override
	public Object getActionResult() {
		List<String> result = new ArrayList<>(actions.subList(handedOver, actions.size()));
		handedOver = actions.size();
		return result;
	}

	@Override
	public void activate() {
		FormView main = (FormView) getMainView();
		(main == null ? this : main).actions.add("activate: " + getPageId());
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
		firePlugins(p -> p.beforeClosed(before));
		if (before.isCancel()) {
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

	/**
	 * Both updateView overloads do nothing in this stub, while the platform sends the view's
	 * current state to the client.
	 */
	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	/**
	 * This stub only records visibility and enablement by lower-case key, while the platform sends
	 * the change to the client.
	 */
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
		pendingConfirmValue = null;
	}

	/** Host side: the custom value of the pending message box, handed back with the answer. */
	public String pendingConfirmValue;

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmTypes,
			ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
		showConfirm(detail == null ? message : message + " (" + detail + ")", options, listener);
		pendingConfirmValue = customVaule;
	}

	@Override
	public Control getRootControl() {
		Control root = new Control();
		root.setKey(param.getFormId());
		root.setView(this);
		return root;
	}

	@Override
	public void createControlIndex(List<Control> items) {
		for (Control c : items) {
			controls.putIfAbsent(c.getKey().toLowerCase(Locale.ROOT), c);
		}
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		actions.add("updateControlMetadata " + key + ": " + metadata);
	}

	@Override
	public kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey) {
		return host.Operations.invoke(this, operationKey, null);
	}

	@Override
	public kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey, kd.bos.entity.operate.OperateOption option) {
		return host.Operations.invoke(this, operationKey, option);
	}

	@Override
	public void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String operationName) {
		messages.add(result.isSuccess() ? "success: " + operationName + " done" : "error: " + operationName + " failed: "
				+ (result.getAllErrorInfo().isEmpty() ? result.getMessage() : String.join("; ", result.getAllErrorInfo())));
	}

	/** Host side: binds the data to the controls (lists read their rows here). */
	public void bindData() {
	}

	/** Host side: the data entities an operation of this view works on (the form's data). */
	public kd.bos.dataentity.entity.DynamicObject[] operationData() {
		return new kd.bos.dataentity.entity.DynamicObject[] { model.getDataEntity() };
	}

	/** Host side: what the view does after an operation (save and new starts new data). */
	public void afterOperation(String operationType, kd.bos.entity.operate.result.OperationResult result) {
		if (!result.isSuccess()) {
			return;
		}
		model.setDataChanged(false);
		if ("saveandnew".equals(operationType)) {
			model.createNewData();
			EventObject e = event();
			firePlugins(p -> p.afterCreateNewData(e));
			firePlugins(p -> p.afterBindData(e));
		}
	}

	/** Host side: the event object passed to lifecycle events. */
	public EventObject event() {
		return new EventObject(this);
	}
}
