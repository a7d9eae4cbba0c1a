// Stand-in tree list model: the group tree of a tree list over a group entity; group deletes run the delete operation.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Operations;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
	/** The platform's id of a tree list's root node. */
	public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	private final String pageId;
	private final MainEntityType groupType;
	private final List<QFilter> treeFilter = new ArrayList<>();
	private TreeNode root;
	private Object currentNodeId;
	private IPageCache cache;
	private ListViewPluginProxy pluginProxy;

	public TreeListModel(String pageId, MainEntityType groupType) {
		this.pageId = pageId;
		this.groupType = groupType;
	}

	public void setCache(IPageCache cache) {
		this.cache = cache;
	}

	public void setPluginProxy(ListViewPluginProxy pluginProxy) {
		this.pluginProxy = pluginProxy;
	}

	/** Host side: the group entity (null for trees the plug-ins build). */
	public String getGroupEntity() {
		return groupType == null ? null : groupType.getName();
	}

	@Override
	public TreeNode getRoot() {
		return root;
	}

	@Override
	public void setRoot(TreeNode root) {
		this.root = root;
	}

	@Override
	public TreeNode createRootNode() {
		return new TreeNode("", ROOT_ID, kd.bos.dataentity.resource.ResManager.loadKDString("全部", "TreeListModel_0", "bos-list"));
	}

	@Override
	public Object getCurrentNodeId() {
		return currentNodeId;
	}

	@Override
	public void setCurrentNodeId(Object nodeId) {
		this.currentNodeId = nodeId;
	}

	@Override
	public List<QFilter> getTreeFilter() {
		return treeFilter;
	}

	/** Host side: the group rows under the tree filters, as child nodes of the root. */
	public List<TreeNode> groupNodes() {
		List<TreeNode> nodes = new ArrayList<>();
		for (DynamicObject g : Store.find(getGroupEntity(), treeFilter.toArray(new QFilter[0]), null)) {
			Object name = g.get("name");
			nodes.add(new TreeNode(root.getId(), String.valueOf(g.getPkValue()), host.Host.text(name)));
		}
		return nodes;
	}

	@Override
	public IOperationResult deleteGroup(Object[] pks) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject row = Store.get(getGroupEntity(), pk);
			if (row != null) {
				rows.add(row);
			}
		}
		return Operations.execute(getGroupEntity(), "delete", "delete", rows.toArray(new DynamicObject[0]), null, null);
	}

	@Override
	public void deleteNode(TreeNode node, boolean deleteChildren) {
		TreeNode parent = root.getTreeNode(node.getParentid(), 20);
		if (parent != null && parent.getChildren() != null) {
			parent.getChildren().remove(node);
		}
	}
}
