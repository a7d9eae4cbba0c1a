// Stand-in base of tree list plug-ins: the list's tree model and tree list view.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.AbstractTreeListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements ITreeListPlugin {
	public AbstractTreeListView getTreeListView() {
		return ((ListView) getView()).treeListView;
	}

	public ITreeModel getTreeModel() {
		return getTreeListView().getTreeModel();
	}

	public void treeNodeClick(TreeNodeEvent e) {
	}
}
