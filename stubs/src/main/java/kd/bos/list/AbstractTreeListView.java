// Stand-in tree list view: the group tree beside a list; a node click filters the list (buildTreeListFilter, else the group field).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListView implements TreeNodeClickListener {
	protected IListView view;
	protected ITreeModel treeModel;
	protected TreeNode root;
	private TreeView treeView;

	public void initialize(IListView view, TreeView tv) {
		this.view = view;
		this.treeView = tv;
		tv.addTreeNodeClickListener(this);
	}

	public TreeView getTreeView() {
		return treeView;
	}

	public TreeNode getRoot() {
		return getTreeModel().getRoot();
	}

	/** The model over the group entity the list definition names (treegroup=). */
	public ITreeModel getTreeModel() {
		if (treeModel == null) {
			String group = ((ListView) view).def.get("treegroup", null);
			treeModel = new TreeListModel(view.getPageId(), group == null ? null : EntityMetadataCache.getDataEntityType(group));
		}
		return treeModel;
	}

	/** Host side: the root's children are read when the list is first shown (refreshNode, else the group rows). */
	public void loadRootChildren() {
		TreeNode r = getRoot();
		if (r == null || r.getChildren() != null) {
			return;
		}
		RefreshNodeEvent e = new RefreshNodeEvent(this, r.getId());
		proxy().fireRefreshNode(e);
		List<TreeNode> children = e.getChildNodes();
		if (children == null && getTreeModel() instanceof TreeListModel && ((TreeListModel) getTreeModel()).getGroupEntity() != null) {
			children = ((TreeListModel) getTreeModel()).groupNodes();
		}
		if (children != null) {
			r.addChildren(children);
		}
	}

	private ListViewPluginProxy proxy() {
		return (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		getTreeModel().setCurrentNodeId(e.getNodeId());
		BuildTreeListFilterEvent be = new BuildTreeListFilterEvent(this, e.getNodeId());
		proxy().fireBuildTreeListFilter(be);
		List<QFilter> filters = new ArrayList<>(be.getQFilters());
		String field = ((ListView) view).def.get("treegroupfield", "group");
		if (!be.isCancel() && !TreeListModel.ROOT_ID.equals(e.getNodeId())) {
			filters.add(new QFilter(field + ".id", "=", Long.valueOf(e.getNodeId().toString())));
		}
		BillList list = ((ListView) view).billList();
		list.treeFilters.clear();
		list.treeFilters.addAll(filters);
		list.refresh();
	}
}
