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
import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.bill.BillShowParameter;

public class Host {
	private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
	private static final AtomicInteger PAGES = new AtomicInteger();
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.field.",
			"kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.ext.form.container.", "kd.bos.form.chart.",
			"kd.bos.list.", "kd.bos.form.cardentry.", "kd.svc.control." };

	private static int depth;
	private static final List<Object[]> DEFERRED = new ArrayList<>();

	/** A plug-in event starts (events nest). */
	public static void enter() {
		depth++;
	}

	/** A plug-in event ends: when the outermost ends, the response is out and the client opens the forms sent to it. */
	public static void leave() {
		if (--depth == 0) {
			while (!DEFERRED.isEmpty()) {
				Object[] d = DEFERRED.remove(0);
				((FormView) d[0]).showForm((FormShowParameter) d[1]);
			}
		}
	}

	/** Keeps a form sent to the client until the current event ends (false: no event is running, open it now). */
	public static boolean defer(FormView parent, FormShowParameter p) {
		if (depth == 0) {
			return false;
		}
		DEFERRED.add(new Object[] { parent, p });
		return true;
	}

	/** Forgets every page and stored row: a fresh platform. */
	public static void reset() {
		depth = 0;
		DEFERRED.clear();
		VIEWS.clear();
		Store.clear();
		kd.bos.cache.CacheFactory.getCommonCacheFactory().clearAll();
		OutsideServer.reset();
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
		rc.setUserType(user == null ? null : user.getString("usertype"));
		rc.setGlobalSessionId(accountId + "-" + userId);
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
		FormDef def = p instanceof ListShowParameter ? ListView.definition((ListShowParameter) p) : FormDef.get(p.getFormId());
		if (def.isList() && !(p instanceof ListShowParameter)) {
			p = ListView.parameter(p, def);
		}
		FormView view = p instanceof ListShowParameter ? new ListView(def, (ListShowParameter) p)
				: Boolean.parseBoolean(def.get("mobile", "false")) ? new kd.bos.mvc.form.MobileFormView(def, p) : new FormView(def, p);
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
		if (Boolean.parseBoolean(def.get("cardinfo", "false")) && p.getCustomParam("cardid") != null) {
			// the card runtime gives a card form its card's definition
			view.pageCache.put("cardinfo", cardInfo(String.valueOf((Object) p.getCustomParam("cardid"))));
		}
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
		kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
		view.firePlugins(pl -> pl.loadCustomControlMetas(metas));
		for (Map<String, Object> item : metas.getItems()) {
			if (Integer.valueOf(0).equals(item.get("vi"))) {
				view.setVisible(false, (String) item.get("id"));
			}
			if (item.get("items") != null && view.controls.get(lower(String.valueOf(item.get("id")))) != null) {
				// controls built for the client at open: the container shows them
				view.controls.get(lower(String.valueOf(item.get("id")))).getState().put("items", item.get("items"));
			}
		}
		if (view instanceof ListView) {
			((ListView) view).initTree();
		}
		loadData(view);
		view.getActionResult(); // the open's response hands its actions to the client
		return view;
	}

	/** Loads a view's data (the bill's row for a bill with a pk, else new data) and binds it: on open, and on a reload. */
	public static void loadData(FormView view) {
		FormShowParameter p = view.param;
		FormDef def = view.def;
		EventObject e = view.event();
		DynamicObject stored = p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null
				? Store.get(def.entity(), ((BillShowParameter) p).getPkId()) : null;
		if (stored != null) {
			view.model.load(stored);
			view.firePlugins(pl -> pl.afterLoadData(e));
		} else {
			view.model.beginInit();
			view.model.endInit();
			view.firePlugins(pl -> pl.afterCreateNewData(e));
		}
		view.firePlugins(pl -> pl.beforeBindData(e));
		view.bindData();
		view.firePlugins(pl -> pl.afterBindData(e));
	}

	/** A card as JSON: the bos_devp_entity row, or for "card&key" the bos_card_personalcard row of that key; bizapp and appid hold the app, cardconfig is parsed. */
	private static String cardInfo(String cardId) {
		int amp = cardId.indexOf('&');
		List<DynamicObject> rows = amp < 0 ? Store.find("bos_devp_entity", new kd.bos.orm.query.QFilter("id", "=", cardId))
				: Store.find("bos_card_personalcard", new kd.bos.orm.query.QFilter("cardkey", "=", cardId.substring(amp + 1)));
		if (rows.isEmpty()) {
			return null;
		}
		com.alibaba.fastjson.JSONObject info = new com.alibaba.fastjson.JSONObject();
		rows.get(0).values().forEach((k, v) -> info.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
		info.put("bizapp", info.get("appid"));
		info.put("cardconfig", com.alibaba.fastjson.JSON.parseObject(rows.get(0).getString("cardconfig")));
		return info.toJSONString();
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

	/** A click on a button, label or other control; a button the definition binds to an operation (buttonops) then runs it. */
	public static void click(FormView view, String key) {
		enter();
		try {
			control(view, key).fireClick();
			String op = view.def.pairs("buttonops").get(lower(key));
			if (op != null) {
				view.invokeOperation(op);
			}
		} finally {
			leave();
		}
	}

	/** A click on a tool bar item. */
	public static void itemClick(FormView view, String toolbarKey, String itemKey) {
		if (control(view, toolbarKey) instanceof kd.bos.form.container.Tab) {
			((kd.bos.form.container.Tab) control(view, toolbarKey)).fireItemClick(itemKey);
			return;
		}
		String op = view.def.pairs("itemops").get(lower(itemKey));
		enter();
		try {
			((Toolbar) control(view, toolbarKey)).fireItemClick(itemKey, op == null ? itemKey : op, op != null);
		} finally {
			leave();
		}
	}

	/** A click on an item of a tool bar, float menu or card grid that sends parameters with it. */
	public static void itemClick(FormView view, String barKey, String itemKey, Map<String, Object> params) {
		enter();
		try {
			((Toolbar) control(view, barKey)).fireItemClick(itemKey, itemKey, params);
		} finally {
			leave();
		}
	}

	/** A click on an item of the view's tool bar that plug-ins listen to. */
	public static void itemClick(FormView view, String itemKey) {
		Control bar = null;
		for (Control c : view.controls.values()) {
			if (c instanceof Toolbar && (bar == null || ((Toolbar) c).hasItemListeners() && !((Toolbar) bar).hasItemListeners())) {
				bar = c;
			}
		}
		if (bar == null) {
			throw new IllegalArgumentException("no tool bar on " + view.param.getFormId());
		}
		itemClick(view, bar.getKey(), itemKey);
	}

	/** The web client runs an operation of a view (a button or menu bound to it); the result is shown on the view. */
	public static kd.bos.entity.operate.result.OperationResult invokeOperation(FormView view, String operationKey) {
		return view.invokeOperation(operationKey);
	}

	/** The user selects rows of a list by primary key. */
	public static void selectRows(FormView list, Object... pks) {
		((ListView) list).billList().select(pks);
	}

	/** A click on a list row: selects it and tells the row click listeners. */
	public static void listRowClick(FormView list, Object pk) {
		((ListView) list).billList().fireRowClick(pk, false);
	}

	/** A double click on a list row: the row click listeners, then the row's bill form opens (a lookup list returns the row). */
	public static FormView listRowDoubleClick(FormView list, Object pk) {
		((ListView) list).billList().fireRowClick(pk, true);
		return list.closed ? null : ((ListView) list).showBill(pk);
	}

	/** In a lookup (F7) list the user picks rows and confirms: the list closes and returns them to its opener. */
	public static void pick(FormView list, Object... pks) {
		((ListView) list).pick(pks);
	}

	/** The F7 button of a basedata field: beforeF7Select may change or cancel the lookup list, which then opens. */
	public static ListView f7(FormView view, String fieldKey) {
		String entity = view.def.pairs("basedata").get(lower(fieldKey));
		ListShowParameter p = kd.bos.form.ShowFormHelper.createShowListForm(entity, false);
		p.setF7Field(fieldKey, false);
		kd.bos.form.CloseCallBack cb = new kd.bos.form.CloseCallBack((String) null, fieldKey);
		cb.setControlKey(fieldKey);
		p.setCloseCallBack(cb);
		Control c = view.getControl(fieldKey);
		kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(c, p);
		if (c instanceof kd.bos.form.field.BasedataEdit) {
			((kd.bos.form.field.BasedataEdit) c).fireBeforeF7Select(e);
		}
		if (e.isCancel()) {
			return null;
		}
		view.showForm(p);
		return (ListView) lastChild(view);
	}

	/** The F7 button of a basedata field in a list's filter panel: the picked rows filter the list. */
	public static ListView filterF7(FormView list, String fieldKey) {
		String entity = list.def.pairs("basedata").get(lower(fieldKey));
		ListShowParameter p = kd.bos.form.ShowFormHelper.createShowListForm(entity, true);
		p.setF7Field(fieldKey, true);
		kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(list, fieldKey, p.getCustomParams());
		list.firePlugins(pl -> {
			if (pl instanceof kd.bos.list.plugin.IListPlugin) {
				((kd.bos.list.plugin.IListPlugin) pl).filterContainerBeforeF7Select(e);
			}
		});
		list.showForm(p);
		return (ListView) lastChild(list);
	}

	/** A click on a node of a tree view (its parent is read from the shown tree). */
	public static void treeNodeClick(FormView view, String treeKey, String nodeId) {
		kd.bos.form.control.TreeView tv = control(view, treeKey);
		kd.bos.entity.tree.TreeNode node = tv.find(nodeId);
		tv.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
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

	/** The browser got the response to the request a ClientAjax control sent. */
	public static void ajaxResponse(FormView view, String key) {
		((kd.bos.form.control.ClientAjax) control(view, key)).fireResponse();
	}

	/** A custom control sends an event (key: the control, or the action key a control sends, as the theme bar does). */
	public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
		Object source = view.getControl(key);
		CustomEventArgs e = new CustomEventArgs(source == null ? view : source, key, eventName, eventArgs);
		view.firePlugins(p -> p.customEvent(e));
	}

	/** The browser calls back what the plug-ins scheduled with addClientCallBack, in order. */
	public static void clientCallBacks(FormView view) {
		while (!view.clientCallBacks.isEmpty()) {
			kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(view, view.clientCallBacks.remove(0));
			view.firePlugins(p -> p.clientCallBack(e));
		}
	}

	/** The mobile client reports its time zone (asked by IMobileView.timeZoneLocate): mobile plug-ins hear it. */
	public static void timeZoneLocated(FormView view, String timeZoneNum) {
		kd.bos.form.events.TimeZoneLocationEvent e = new kd.bos.form.events.TimeZoneLocationEvent(view, timeZoneNum);
		view.firePlugins(p -> {
			if (p instanceof kd.bos.form.plugin.AbstractMobFormPlugin) {
				((kd.bos.form.plugin.AbstractMobFormPlugin) p).timeZoneLocate(e);
			}
		});
	}

	/** The user uploads files to an attachment panel: maps of url (a temp file, TempFileCache.saveAsUrl), uid, name. */
	@SafeVarargs
	public static void upload(FormView view, String panelKey, Map<String, Object>... files) {
		((kd.bos.form.control.AttachmentPanel) control(view, panelKey)).fireUpload(files);
	}

	/** The user removes files from an attachment panel. */
	@SafeVarargs
	public static void removeUpload(FormView view, String panelKey, Map<String, Object>... files) {
		((kd.bos.form.control.AttachmentPanel) control(view, panelKey)).fireRemove(files);
	}

	/** An event of the new portal's app navigation menu (appItemClick, menuClick, favoriteItemClick, ...) with the browser's args. */
	public static void navigationMenu(FormView view, String key, String event, Map<String, Object> args) {
		((kd.svc.control.AppNavigationMenu) control(view, key)).fire(event, args);
	}

	/** A click in the app store list of the older portal: the operation key and the item key (its JSON args). */
	public static void customListClick(FormView view, String key, String operationKey, String itemKey) {
		((kd.bos.list.BizCustomList) control(view, key)).fireItemClick(itemKey, operationKey);
	}

	/** A click on an item of a common functions control: groupId (app number), itemId (menu id). */
	public static void commonFunctionClick(FormView view, String key, Map<String, Object> params) {
		((kd.bos.ext.form.control.CommonFunctionControl) control(view, key)).fireItemClick(params);
	}

	/** A click on a tile of a tile panel: the ids from the outer tile down to the clicked one. */
	public static void tileItemClick(FormView view, String key, String... ids) {
		((kd.bos.ext.form.control.TilePanel) control(view, key)).fireItemClick(java.util.Arrays.asList(ids));
	}

	/** Answers the pending message box of a view. */
	public static void confirm(FormView view, MessageBoxResult result) {
		ConfirmCallBackListener l = view.pendingConfirm;
		if (l == null) {
			throw new IllegalStateException("no message box open on " + view.param.getFormId());
		}
		view.pendingConfirm = null;
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), result);
		e.setCustomVaule(view.pendingConfirmValue);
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
		if (view instanceof ListView && view.cancelMessage == null) {
			b.append(((ListView) view).screenRows());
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
		for (FormView tab : view.tabs) {
			b.append("tab ").append(tab.param.getFormId()).append(" [").append(tab.getPageId()).append("] in ")
					.append(tab.param.getParentFormId()).append(tab.closed ? " closed" : "").append('\n');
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

	/** Runs an AI command on a view, as the client's AI assistant asks (registrations/aicommands.properties). */
	public static void runAICommand(String actionName, Map<String, Object> params, FormView view) {
		kd.bos.entity.api.AICommandParameter p = new kd.bos.entity.api.AICommandParameter();
		p.setPara(params == null ? new LinkedHashMap<>() : params);
		kd.bos.form.aicommand.AICommandFactory.createCmdInvoker(actionName, p, view).invoke();
	}

	/** Hands an asynchronous message to the handler registered under a name (registrations/asynchandlers.properties). */
	public static List<kd.bos.dataentity.message.PushMessage> asyncMessage(String handlerName, String body) {
		kd.bos.entity.api.IAsynMessageHandler handler = (kd.bos.entity.api.IAsynMessageHandler) Registry.create("asynchandlers", handlerName);
		return handler.handle(new kd.bos.entity.api.AsynMessage(body));
	}

	/** Calls a method of a service of this app by the service's name (registrations/services.properties). */
	public static Object invokeService(String serviceName, String methodName, Object... args) {
		return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService("bos", serviceName, methodName, args);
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

	/** Runs an upgrade service of the base app by its name, found through the app's ServiceFactory. */
	public static kd.bos.service.upgrade.UpgradeResult upgrade(String serviceName, String version) {
		kd.bos.service.upgrade.IUpgradeService service = (kd.bos.service.upgrade.IUpgradeService) kd.bos.base.servicehelper.ServiceFactory.getService(serviceName);
		return service.beforeExecuteSqlWithResult(version, "1", "basedata", "upgrade.sql");
	}

	/** The user selects a tab page of a tab container. */
	public static void selectTab(FormView view, String tabKey, String pageKey) {
		((kd.bos.form.container.Tab) control(view, tabKey)).fireTabSelect(pageKey);
	}

	/** A click on a chart point (name: the point's x label). */
	public static void chartClick(FormView view, String chartKey, String name) {
		((kd.bos.form.chart.Chart) control(view, chartKey)).fireChartClick(name);
	}

	/** One tick of a progress bar's timer. */
	public static void progress(FormView view, String key) {
		((kd.bos.form.control.ProgressBar) control(view, key)).fireProgress();
	}

	/** A click on a control that sends parameters with it (a tab bar's pin, mark or tool buttons ...). */
	public static void click(FormView view, String key, Map<String, Object> params) {
		control(view, key).fireClick(params);
	}

	/** A click on a menu of a tree menu (an app's navigation). */
	public static void treeMenuClick(FormView view, String key, String nodeId) {
		((kd.bos.form.control.TreeMenu) control(view, key)).fireTreeMenuClick(nodeId);
	}

	/** The user closes tabs of a tab container (keys: the tabs' page ids). */
	public static void closeTabs(FormView view, String tabKey, String... tabKeys) {
		((kd.bos.form.container.Tab) control(view, tabKey)).fireTabClose(java.util.Arrays.asList(tabKeys));
	}

	/** A click on a button of the home page side bar (args: controlKey ...). */
	public static void sideBarClick(FormView view, String key, Map<String, Object> args) {
		((kd.svc.control.HomePageSideBar) control(view, key)).fireSideBarClick(args);
	}

	/** The search box asks its listeners for the complex (entrance and help) search result of the text (JSON). */
	public static List<Object> complexSearch(FormView view, String key, String text) {
		return ((Search) control(view, key)).fireComplexSearch(text);
	}

	/** The user picks an entry of a search box's result (type, id, subId ...). */
	public static void searchItemClick(FormView view, String key, Map<String, Object> params) {
		((Search) control(view, key)).fireItemClick(params);
	}

	/** The user clicks a button of a notification sent to them: its click class hears it, on the view it shows on. */
	public static void notificationClick(FormView view, String notificationId, String buttonKey) {
		for (DynamicObject n : Store.find("bos_notification", new kd.bos.orm.query.QFilter("user", "=", RequestContext.get().getUserId()),
				new kd.bos.orm.query.QFilter("notificationid", "=", notificationId))) {
			try {
				kd.bos.notification.AbstractNotificationClick click = (kd.bos.notification.AbstractNotificationClick) Class
						.forName(n.getString("clickclass")).getDeclaredConstructor().newInstance();
				click.setFormView(view);
				click.buttonClick(new kd.bos.notification.events.ButtonClickEventArgs(notificationId, buttonKey));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}
}
