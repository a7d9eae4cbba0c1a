// Stand-in tree menu click listener.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
	void treeMenuClick(TreeNodeEvent evt);

	default void treeMenuDoubleClick(TreeNodeEvent evt) {
	}
}
