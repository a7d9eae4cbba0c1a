// Stand-in tree node: id, parent id, text and child nodes.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String parentid;
	private String id;
	private String text;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentid, String id, String text, Object data) {
		this(parentid, id, text);
		this.data = data;
	}

	private Object data;

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public TreeNode(String parentid, String id, String text, boolean isOpened) {
		this(parentid, id, text);
		this.isOpened = isOpened;
	}

	private boolean isOpened;

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isIsOpened() {
		return isOpened;
	}

	public void addChild(TreeNode node) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(node);
	}

	private String longText;
	private String longNumber;

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLongText(String longText) {
		this.longText = longText;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChildren(List<TreeNode> nodes) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.addAll(nodes);
	}

	/** The node with this id in this subtree, searched at most depth levels down. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children != null && depth > 0) {
			for (TreeNode c : children) {
				TreeNode n = c.getTreeNode(nodeId, depth - 1);
				if (n != null) {
					return n;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text + (children == null ? "" : children.toString());
	}
}
