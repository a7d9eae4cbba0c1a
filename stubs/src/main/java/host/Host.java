// Stand-in host: does what the platform's web client and runtime do, for runs, the example and tests.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

public class Host {
	private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
	private static final AtomicInteger PAGES = new AtomicInteger();
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.field.",
			"kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.ext.form.container.", "kd.bos.form.chart.",
			"kd.bos.list.", "kd.bos.form.cardentry.", "kd.svc.control." };

	/** Forgets every page and stored row: a fresh platform. */
	public static void reset() {
		VIEWS.clear();
		Store.clear();
		kd.bos.cache.CacheFactory.getCommonCacheFactory().clearAll();
	}

	/** Signs a user in (account "100", tenant "tenant", zh_CN). */
	public static RequestContext login(long userId) {
		return login(userId, "100", "tenant", Lang.zh_CN);
	}

	public static RequestContext login(long userId, String accountId, String tenantId, Lang lang) {
		RequestContext rc = new RequestContext();
		rc.setCurrUserId(userId);
		rc.setAccountId(accountId);
		rc.setTenantId(tenantId);
		rc.setLang(lang);
		DynamicObject user = Store.get("bos_user", userId);
		rc.setUserName(user == null ? String.valueOf(userId) : user.getString("name"));
		RequestContext.set(rc);
		return rc;
	}

	public static FormView view(String pageId) {
		return pageId == null ? null : VIEWS.get(pageId);
	}

	/** Opens a form as the web client would, with its custom parameters. */
	public static FormView open(String formId, Map<String, Object> customParams) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCustomParams(customParams);
		return open(p);
	}

	public static FormView open(String formId) {
		return open(formId, null);
	}

	/** Opens a form: creates its view and controls, and runs its plug-ins in platform order. */
	public static FormView open(FormShowParameter p) {
		FormDef def = FormDef.get(p.getFormId());
		if (p.getPageId() == null) {
			p.setPageId(p.getFormId() + "-" + PAGES.incrementAndGet());
		}
		FormView view = new FormView(def, p);
		for (Map.Entry<String, String> c : def.pairs("controls").entrySet()) {
			Control control = newControl(c.getValue());
			control.setKey(c.getKey());
			control.setView(view);
			view.controls.put(c.getKey(), control);
		}
		for (String className : def.list("plugins")) {
			try {
				IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				plugin.setView(view);
				view.plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create plug-in " + className, e);
			}
		}
		VIEWS.put(p.getPageId(), view);
		EventObject e = view.event();
		view.firePlugins(IFormPlugin::initialize);
		view.firePlugins(pl -> pl.registerListener(e));
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
		view.firePlugins(pl -> pl.preOpenForm(pre));
		if (pre.isCancel()) {
			view.cancelMessage = pre.getCancelMessage();
			view.closed = true;
			return view;
		}
		view.model.beginInit();
		view.model.endInit();
		view.firePlugins(pl -> pl.afterCreateNewData(e));
		view.firePlugins(pl -> pl.beforeBindData(e));
		view.firePlugins(pl -> pl.afterBindData(e));
		return view;
	}

	private static Control newControl(String type) {
		for (String pkg : CONTROL_PACKAGES) {
			try {
				return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				// try the next package
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("unknown control type " + type);
	}

	private static <T extends Control> T control(FormView view, String key) {
		T c = view.getControl(key);
		if (c == null) {
			throw new IllegalArgumentException("no control " + key + " on " + view.param.getFormId());
		}
		return c;
	}

	/** A click on a button, label or other control. */
	public static void click(FormView view, String key) {
		control(view, key).fireClick();
	}

	/** A click on a tool bar item. */
	public static void itemClick(FormView view, String toolbarKey, String itemKey) {
		((Toolbar) control(view, toolbarKey)).fireItemClick(itemKey, itemKey);
	}

	/** A click on an item of the view's tool bar that plug-ins listen to. */
	public static void itemClick(FormView view, String itemKey) {
		for (Control c : view.controls.values()) {
			if (c instanceof Toolbar && ((Toolbar) c).hasItemListeners()) {
				((Toolbar) c).fireItemClick(itemKey, itemKey);
				return;
			}
		}
		throw new IllegalArgumentException("no tool bar with listeners on " + view.param.getFormId());
	}

	/** The user types a value into a field (fires propertyChanged). */
	public static void setValue(FormView view, String key, Object value) {
		view.model.setValue(key, value);
	}

	public static void setValue(FormView view, String key, Object value, int row) {
		view.model.setValue(key, value, row);
	}

	/** Text entered in a search box. */
	public static void search(FormView view, String searchKey, String text) {
		((Search) control(view, searchKey)).fireSearch(text);
	}

	public static void cellClick(FormView view, String gridKey, int row, String fieldKey) {
		((EntryGrid) control(view, gridKey)).fireCellClick(row, fieldKey, false);
	}

	public static void rowClick(FormView view, String gridKey, int row) {
		((EntryGrid) control(view, gridKey)).fireRowClick(row, false);
	}

	public static void rowDoubleClick(FormView view, String gridKey, int row) {
		((EntryGrid) control(view, gridKey)).fireRowClick(row, true);
	}

	/** The user deletes entry rows: beforeDeleteRow may cancel. */
	public static boolean deleteEntryRows(FormView view, String entryKey, int... rows) {
		BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(entryKey, rows);
		view.firePlugins(p -> p.beforeDeleteRow(e));
		if (e.isCancel()) {
			return false;
		}
		int[] sorted = rows.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			view.model.deleteEntryRow(entryKey, sorted[i]);
		}
		view.model.setDataChanged(true);
		return true;
	}

	/** A custom control sends an event. */
	public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
		CustomEventArgs e = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
		view.firePlugins(p -> p.customEvent(e));
	}

	/** Answers the pending message box of a view. */
	public static void confirm(FormView view, MessageBoxResult result) {
		ConfirmCallBackListener l = view.pendingConfirm;
		if (l == null) {
			throw new IllegalStateException("no message box open on " + view.param.getFormId());
		}
		view.pendingConfirm = null;
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), result);
		view.firePlugins(p -> {
			if (l.getPlugin() == null || l.getPlugin() == p) {
				p.confirmCallBack(e);
			}
		});
	}

	/** The user closes a view. */
	public static void close(FormView view) {
		view.close();
	}

	/** The last child form a view opened. */
	public static FormView lastChild(FormView view) {
		return view.children.isEmpty() ? null : view.children.get(view.children.size() - 1);
	}

	/** A value as a user reads it. */
	public static String text(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject d = (DynamicObject) v;
			Object label = d.containsProperty("name") ? d.get("name") : d.containsProperty("number") ? d.get("number") : d.getPkValue();
			return text(label);
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof DynamicObject) {
			List<String> items = new ArrayList<>();
			((Collection<?>) v).forEach(i -> items.add(text(i)));
			return items.toString();
		}
		if (v instanceof java.util.Date) {
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
		}
		return String.valueOf(v);
	}

	/** A plain text picture of a view: what a user sees. */
	public static String screen(FormView view) {
		StringBuilder b = new StringBuilder();
		b.append("== ").append(view.param.getFormId()).append(" [").append(view.getPageId()).append("]")
				.append(view.closed ? " (closed)" : "").append('\n');
		if (view.cancelMessage != null) {
			b.append("not opened: ").append(view.cancelMessage).append('\n');
		}
		DynamicObject data = view.model.getDataEntity();
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, Object> e : data.values().entrySet()) {
			if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
				continue;
			}
			fields.append(fields.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(text(e.getValue()));
		}
		if (fields.length() > 0) {
			b.append("fields: ").append(fields).append('\n');
		}
		for (Map.Entry<String, Object> e : data.values().entrySet()) {
			if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
				List<DynamicObject> rows = (List<DynamicObject>) e.getValue();
				b.append("entry ").append(e.getKey()).append(" (").append(rows.size()).append(" rows)\n");
				for (int i = 0; i < rows.size(); i++) {
					StringBuilder r = new StringBuilder();
					for (Map.Entry<String, Object> f : rows.get(i).values().entrySet()) {
						r.append(r.length() == 0 ? "" : ", ").append(f.getKey()).append('=').append(text(f.getValue()));
					}
					b.append("  ").append(i).append(": ").append(r).append('\n');
				}
			}
		}
		for (Control c : view.controls.values()) {
			if (!c.getState().isEmpty()) {
				b.append("control ").append(c.getKey()).append(": ").append(text(c.getState())).append('\n');
			}
		}
		view.visible.forEach((k, v) -> b.append(v ? "shown: " : "hidden: ").append(k).append('\n'));
		view.enabled.forEach((k, v) -> b.append(v ? "enabled: " : "locked: ").append(k).append('\n'));
		view.messages.forEach(m -> b.append(m).append('\n'));
		view.actions.forEach(a -> b.append("action ").append(a).append('\n'));
		for (FormView child : view.children) {
			b.append("opened ").append(child.param.getFormId()).append(" (").append(child.param.getOpenStyle().getShowType())
					.append(")").append(child.closed ? " closed" : "").append('\n');
		}
		if (view.returnData != null) {
			b.append("returned: ").append(text(view.returnData)).append('\n');
		}
		return b.toString();
	}

	/** The scheduler runs a registered task (registrations/tasks.properties). */
	public static void runTask(Class<? extends kd.bos.schedule.executor.AbstractTask> taskClass, Map<String, Object> params) {
		kd.bos.schedule.executor.AbstractTask task = (kd.bos.schedule.executor.AbstractTask) Registry.createRegistered("tasks", taskClass);
		task.execute(RequestContext.get(), params == null ? new LinkedHashMap<>() : params);
	}

	/** Hands a message to the consumer registered for region.queue (registrations/consumers.properties); true when acknowledged. */
	public static boolean publish(String region, String queue, Object body) {
		kd.bos.mq.MessageConsumer consumer = (kd.bos.mq.MessageConsumer) Registry.create("consumers", region + "." + queue);
		boolean[] acked = new boolean[1];
		String messageId = region + "." + queue + "-" + PAGES.incrementAndGet();
		consumer.onMessage(body, messageId, false, new kd.bos.mq.MessageAcker() {
			public void ack(String id) {
				acked[0] = true;
			}

			public void discard(String id) {
				acked[0] = false;
			}
		});
		return acked[0];
	}

	/** A web API request to a registered plug-in (registrations/webapis.properties). */
	public static kd.bos.entity.api.ApiResult callApi(Class<? extends kd.bos.bill.IBillWebApiPlugin> pluginClass, Map<String, Object> params) {
		kd.bos.bill.IBillWebApiPlugin plugin = (kd.bos.bill.IBillWebApiPlugin) Registry.createRegistered("webapis", pluginClass);
		return plugin.doCustomService(params == null ? new LinkedHashMap<>() : params);
	}

	/** Starts every AppStarter registered in META-INF/services. */
	public static void start() {
		for (kd.bos.framework.lifecycle.appstart.AppStarter s : java.util.ServiceLoader.load(kd.bos.framework.lifecycle.appstart.AppStarter.class)) {
			s.start();
		}
	}

	/** Runs a registered upgrade service (registrations/upgrades.properties). */
	public static kd.bos.service.upgrade.UpgradeResult upgrade(Class<? extends kd.bos.service.upgrade.IUpgradeService> serviceClass, String version) {
		kd.bos.service.upgrade.IUpgradeService service = (kd.bos.service.upgrade.IUpgradeService) Registry.createRegistered("upgrades", serviceClass);
		return service.beforeExecuteSqlWithResult(version, "1", "basedata", "upgrade.sql");
	}

	static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}
}
