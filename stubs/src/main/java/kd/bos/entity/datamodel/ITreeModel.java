// Stand-in model of a tree list's group tree: root, current node, tree filters, group deletes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
	TreeNode getRoot();

	void setRoot(TreeNode root);

	TreeNode createRootNode();

	Object getCurrentNodeId();

	void setCurrentNodeId(Object nodeId);

	List<QFilter> getTreeFilter();

	IOperationResult deleteGroup(Object[] pks);

	void deleteNode(TreeNode node, boolean deleteChildren);
}
