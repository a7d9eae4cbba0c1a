// Stand-in tree menu (an app's navigation): its nodes and marked (favourite) menus as state, node clicks to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {
	private final List<TreeMenuClickListener> treeMenuClickListeners = new ArrayList<>();
	private final List<TreeMenuNode> nodes = new ArrayList<>();

	public void addTreeMenuClickListener(TreeMenuClickListener listener) {
		treeMenuClickListeners.add(listener);
	}

	public void addNodes(List<TreeMenuNode> nodeList) {
		nodes.addAll(nodeList);
		List<String> shown = new ArrayList<>();
		nodes.forEach(n -> picture(n, "", shown));
		state.put("nodes", shown);
	}

	private static void picture(TreeMenuNode n, String indent, List<String> out) {
		out.add(indent + n.getText() + " (" + n.getId() + ")");
		if (n.getChildren() != null) {
			n.getChildren().forEach(c -> picture(c, indent + "  ", out));
		}
	}

	public void setTreeMenusMarked(List<String> menuIds) {
		state.put("marked", new ArrayList<>(menuIds));
	}

	/** Host side: a click on a menu node. */
	public void fireTreeMenuClick(String nodeId) {
		TreeNodeEvent e = new TreeNodeEvent(this, null, nodeId);
		for (TreeMenuClickListener l : new ArrayList<>(treeMenuClickListeners)) {
			l.treeMenuClick(e);
		}
	}
}
