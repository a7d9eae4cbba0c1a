// Stand-in listener of tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	void treeNodeClick(TreeNodeEvent e);
}
