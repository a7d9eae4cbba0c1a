// Stand-in tree view: its nodes, the checked and focused nodes and the expanded ones; node clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
	@SuppressWarnings("unchecked")
	private List<Object> list(String name) {
		return (List<Object>) state.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public void addNodes(List<TreeNode> nodes) {
		list("nodes").addAll(nodes);
	}

	public void checkNode(TreeNode node) {
		list("checked").add(node.getId());
	}

	public void focusNode(TreeNode node) {
		state.put("focused", node.getId());
		focus = node;
	}

	private TreeNode focus;
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

	public void addNode(TreeNode node) {
		list("nodes").add(node);
	}

	/** The node's new text and children are shown (nodes are kept by reference). */
	public void updateNode(TreeNode node) {
		list("updated").add(node.getId());
	}

	public void setRootVisible(boolean visible) {
		state.put("rootvisible", visible);
	}

	public void deleteAllNodes() {
		list("nodes").clear();
	}

	public void deleteNode(String nodeId) {
		list("nodes").removeIf(n -> nodeId.equals(((TreeNode) n).getId()));
	}

	public TreeState getTreeState() {
		if (focus == null) {
			return new TreeState(null);
		}
		java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
		m.put("id", focus.getId());
		m.put("parentid", focus.getParentid());
		m.put("text", focus.getText());
		m.put("isParent", focus.getChildren() != null && !focus.getChildren().isEmpty());
		return new TreeState(m);
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	/** A click on a node (by the user through Host.treeNodeClick, or sent by a plug-in): it gets the focus and the listeners are told. */
	public void treeNodeClick(String parentId, String nodeId) {
		TreeNode node = find(nodeId);
		focusNode(node == null ? new TreeNode(parentId, nodeId, null) : node);
		TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
		for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
			l.treeNodeClick(e);
		}
	}

	/** Host side: a shown node by id. */
	public TreeNode find(String nodeId) {
		for (Object n : list("nodes")) {
			TreeNode found = ((TreeNode) n).getTreeNode(nodeId, 20);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void expand(String nodeId) {
		list("expanded").add(nodeId);
	}
}
