// Stand-in list view: a list form showing the store rows of its entity that pass its filters, with selection, F7 picks and bill opening.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import host.FormDef;
import host.Host;
import host.Store;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends AbstractListView implements IListView {
	public ListView(FormDef def, ListShowParameter param) {
		super(def, param);
		BillList list = new BillList();
		list.setKey("billlistap");
		list.setView(this);
		controls.put("billlistap", list);
	}

	/**
	 * The list definition of a list parameter: the parameter's own form when it is a list form (a list form with its
	 * own plug-ins, shown for the entity), else the one the bill form names with listform=, else the bill form's own
	 * definition when it says list=true, else a plain list of the entity.
	 */
	public static FormDef definition(ListShowParameter p) {
		FormDef own = FormDef.find(p.getFormId());
		if (own != null && own.isList()) {
			return own;
		}
		FormDef bill = FormDef.find(p.getBillFormId());
		if (bill != null && !bill.get("listform", "").isEmpty()) {
			return FormDef.get(bill.get("listform", ""));
		}
		if (bill != null && bill.isList()) {
			return bill;
		}
		Properties props = new Properties();
		props.setProperty("list", "true");
		props.setProperty("entity", bill == null ? p.getBillFormId() : bill.entity());
		return FormDef.of(p.getBillFormId(), props);
	}

	/** The list parameter of a list form opened by its own id. */
	public static ListShowParameter parameter(FormShowParameter p, FormDef def) {
		ListShowParameter l = new ListShowParameter();
		l.setBillFormId(def.get("billform", def.entity()));
		l.setCustomParams(p.getCustomParams());
		l.setPageId(p.getPageId());
		l.setParentPageId(p.getParentPageId());
		l.setParentFormId(p.getParentFormId());
		l.setRootPageId(p.getRootPageId());
		l.setAppId(p.getAppId());
		l.setCaption(p.getCaption());
		l.setOpenStyle(p.getOpenStyle());
		l.setCloseCallBack(p.getCloseCallBack());
		return l;
	}

	/** The tree list view of a list with a group tree (a TreeView "treeview" in the definition), else null. */
	public kd.bos.list.AbstractTreeListView treeListView;

	/**
	 * Host side, before the data is loaded: a list with a tree view gets its tree list view (a plug-in's, from
	 * createTreeListView, else a plain one), which the tree list plug-ins initialize.
	 */
	public void initTree() {
		kd.bos.form.control.TreeView tv = getControl("treeview");
		if (tv == null) {
			return;
		}
		kd.bos.list.plugin.ListViewPluginProxy proxy = (kd.bos.list.plugin.ListViewPluginProxy) getService(kd.bos.form.plugin.FormViewPluginProxy.class);
		kd.bos.list.events.CreateTreeListViewEvent e = new kd.bos.list.events.CreateTreeListViewEvent(this, new kd.bos.list.AbstractTreeListView() {
			@Override
			public void initialize(IListView view, kd.bos.form.control.TreeView treeView) {
				super.initialize(view, treeView);
				proxy.setTreeListView(this);
				if (getTreeModel().getRoot() == null) {
					proxy.fireInitializeTree();
				}
				if (getTreeModel().getRoot() != null) {
					treeView.addNode(getTreeModel().getRoot());
				}
				proxy.fireInitTreeToolbar();
			}
		});
		proxy.fireCreateTreeListView(e);
		e.getView().initialize(this, tv);
		e.getView().loadRootChildren();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
			return (T) new kd.bos.list.plugin.ListViewPluginProxy(plugins, this);
		}
		return super.getService(type);
	}

	public ListShowParameter getListShowParameter() {
		return (ListShowParameter) param;
	}

	/** The list control (billlistap, or the first BillList of the definition). */
	public BillList billList() {
		for (Control c : controls.values()) {
			if (c instanceof BillList && !"billlistap".equals(c.getKey())) {
				return (BillList) c;
			}
		}
		return (BillList) controls.get("billlistap");
	}

	@Override
	public String getEntityId() {
		return def.entity();
	}

	@Override
	public String getBillFormId() {
		return getListShowParameter().getBillFormId();
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return billList().getSelectedRows();
	}

	@Override
	public void refresh() {
		billList().refresh();
	}

	private boolean bound;

	/**
	 * Host side: binding the list makes its data provider (beforeCreateListDataProvider may give one) and reads its
	 * rows; the main tool bar (toolbarap) tells the list plug-ins of its items, and the returnbuttons= of the
	 * definition return the selection to the opener and close the list.
	 */
	@Override
	public void bindData() {
		if (bound) {
			refresh();
			return;
		}
		bound = true;
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
		firePlugins(pl -> {
			if (pl instanceof IListPlugin) {
				((IListPlugin) pl).beforeCreateListDataProvider(args);
			}
		});
		if (args.getListDataProvider() != null) {
			billList().provider = args.getListDataProvider();
		}
		if (controls.get("toolbarap") instanceof Toolbar) {
			firePlugins(pl -> {
				if (pl instanceof IListPlugin && pl instanceof ItemClickListener) {
					((Toolbar) controls.get("toolbarap")).addItemClickListener((ItemClickListener) pl);
				}
			});
		}
		for (String key : def.list("returnbuttons")) {
			getControl(key).addClickListener(new ClickListener() {
				@Override
				public void click(java.util.EventObject e) {
					returnDataToParent(getSelectedRows());
					close();
				}
			});
		}
		// filters the plug-ins added to the list's filter parameter before binding (initialize) stay
		kd.bos.list.ListFilterParameter given = getListShowParameter().getListFilterParameter();
		if (given != billList().getFilterParameter()) {
			given.getQFilters().addAll(billList().getFilterParameter().getQFilters());
		}
		billList().setFilterParameter(given);
		refresh();
		// the row the opener preselected, when the list shows it
		Object sel = getListShowParameter().getSelectedRow();
		if (sel != null && billList().rows.stream().anyMatch(d -> String.valueOf(d.getPkValue()).equals(String.valueOf(sel)))) {
			billList().select(sel);
		}
		Object[] sels = getListShowParameter().getSelectedRows();
		if (sels != null) {
			billList().select(java.util.Arrays.stream(sels).filter(s -> billList().rows.stream()
					.anyMatch(d -> String.valueOf(d.getPkValue()).equals(String.valueOf(s)))).toArray());
		}
	}

	/** Host side: list operations work on the selected rows, as stored. */
	@Override
	public DynamicObject[] operationData() {
		List<DynamicObject> out = new ArrayList<>();
		for (ListSelectedRow r : getSelectedRows()) {
			DynamicObject row = Store.get(getEntityId(), r.getPrimaryKeyValue());
			if (row != null) {
				out.add(row);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	@Override
	public void afterOperation(String operationType, OperationResult result) {
		refresh();
	}

	/** Host side: in a lookup list the user picks rows and confirms: they go back to the opener. */
	public void pick(Object... pks) {
		billList().select(pks);
		returnDataToParent(getSelectedRows());
		close();
	}

	/** Host side: a double click opens the row's bill form (beforeShowBill may cancel); in a lookup list it picks the row. */
	public FormView showBill(Object pk) {
		if (getListShowParameter().isLookUp()) {
			pick(pk);
			return null;
		}
		BillShowParameter p = new BillShowParameter();
		p.setFormId(def.get("billform", getBillFormId()));
		p.setPkId(pk);
		p.setBillStatus(BillOperationStatus.EDIT);
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
		firePlugins(pl -> {
			if (pl instanceof IListPlugin) {
				((IListPlugin) pl).beforeShowBill(e);
			}
		});
		if (e.isCancel()) {
			return null;
		}
		showForm(p);
		return Host.lastChild(this);
	}

	@Override
	public void close() {
		ListShowParameter p = getListShowParameter();
		FormView parent = Host.view(p.getParentPageId());
		if (!closed && parent != null && p.getF7Field() != null && returnData instanceof ListSelectedRowCollection
				&& !((ListSelectedRowCollection) returnData).isEmpty()) {
			Object[] pks = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
			if (p.isF7Filter()) {
				BillList list = ((ListView) parent).billList();
				list.panelFilters.removeIf(f -> f.getProperty().equals(p.getF7Field()));
				list.panelFilters.add(new QFilter(p.getF7Field(), "in", pks));
				((ListView) parent).refresh();
			} else {
				parent.model.setValue(p.getF7Field(), p.isMultiSelect() ? List.of(pks) : pks[0]);
			}
		}
		super.close();
	}

	/** Host side: the rows as a user sees them (listfields= in the definition, else every field). */
	public String screenRows() {
		StringBuilder b = new StringBuilder();
		List<DynamicObject> rows = billList().rows;
		List<String> fields = def.list("listfields");
		b.append("list ").append(getEntityId()).append(" (").append(rows.size()).append(" rows)\n");
		List<Object> selected = List.of(getSelectedRows().getPrimaryKeyValues());
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			StringBuilder r = new StringBuilder();
			for (Map.Entry<String, Object> f : row.values().entrySet()) {
				if (fields.isEmpty() || fields.contains(f.getKey()) || "id".equals(f.getKey())) {
					r.append(r.length() == 0 ? "" : ", ").append(f.getKey()).append('=').append(Host.text(f.getValue()));
				}
			}
			b.append("  ").append(i).append(": ").append(r).append(selected.contains(row.getPkValue()) ? " [selected]" : "").append('\n');
		}
		return b.toString();
	}
}
