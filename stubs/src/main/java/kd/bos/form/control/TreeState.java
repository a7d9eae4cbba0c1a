// Stand-in state of a tree view: its focused node.
package kd.bos.form.control;

import java.util.Map;

public class TreeState {
	private final Map<String, Object> focusNode;

	public TreeState(Map<String, Object> focusNode) {
		this.focusNode = focusNode;
	}

	public Map<String, Object> getFocusNode() {
		return focusNode;
	}

	public String getFocusNodeId() {
		return focusNode == null ? null : (String) focusNode.get("id");
	}
}
