// Stand-in menu tree node: a menu with its parent id and child menus.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor here drops expandedImageUrl, while the platform's node keeps it.
 */
public class TreeMenuNode {
	private String parentid;
	private String id;
	private String text;
	private String imageUrl;
	private List<TreeMenuNode> children;

	public TreeMenuNode(String parentid, String id, String text, String imageUrl, String expandedImageUrl) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
		this.imageUrl = imageUrl;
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

	public List<TreeMenuNode> getChildren() {
		return children;
	}

	public void addChild(int index, TreeMenuNode node) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(index, node);
	}
}
