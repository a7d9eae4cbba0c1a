// Stand-in tree list plug-in interface: the events of a list's group tree.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;

public interface ITreeListPlugin extends IListPlugin {
	default void createTreeListView(CreateTreeListViewEvent e) {
	}

	default void initializeTree(EventObject e) {
	}

	default void initTreeToolbar(EventObject e) {
	}

	default void treeToolbarClick(EventObject e) {
	}

	default void buildTreeListFilter(BuildTreeListFilterEvent e) {
	}

	default void refreshNode(RefreshNodeEvent e) {
	}
}
