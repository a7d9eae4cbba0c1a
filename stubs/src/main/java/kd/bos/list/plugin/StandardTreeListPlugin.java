// Stand-in standard tree list plug-in: a root over the group entity's rows, node clicks filter the list by the group, the tree
// tool bar adds (btnnew), edits (btnedit) or, after a confirm ("group_bar_del"), deletes (btndel) the focused group.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
	@Override
	public void initializeTree(EventObject e) {
		TreeNode root = getTreeModel().createRootNode();
		getTreeModel().setRoot(root);
		getTreeModel().setCurrentNodeId(root.getId());
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		QFilter f = nodeClickFilter();
		if (f != null) {
			e.addQFilter(f);
		}
		e.setCancel(true);
	}

	/** The list filter of the current node: its group (none at the root). */
	protected QFilter nodeClickFilter() {
		Object nodeId = getTreeModel().getCurrentNodeId();
		if (nodeId == null || TreeListModel.ROOT_ID.equals(nodeId)) {
			return null;
		}
		String field = ((kd.bos.mvc.list.ListView) getView()).def.get("treegroupfield", "group");
		return new QFilter(field + ".id", "=", Long.valueOf(nodeId.toString()));
	}

	@Override
	public void treeToolbarClick(EventObject e) {
		String key = ((Control) e.getSource()).getKey();
		String group = ((TreeListModel) getTreeModel()).getGroupEntity();
		Object nodeId = getTreeModel().getCurrentNodeId();
		if ("btnnew".equals(key) || "btnedit".equals(key)) {
			BillShowParameter p = new BillShowParameter();
			p.setFormId(group);
			p.getOpenStyle().setShowType(ShowType.Modal);
			if ("btnedit".equals(key)) {
				p.setPkId(Long.valueOf(nodeId.toString()));
				p.setBillStatus(BillOperationStatus.EDIT);
			}
			getView().showForm(p);
		} else if ("btndel".equals(key)) {
			getView().showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("确认删除选中的分组吗？", "StandardTreeListPlugin_0", "bos-list"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("group_bar_del", this));
		}
	}
}
