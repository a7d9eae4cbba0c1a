// Stand-in plug-in proxy of a list view: fires the tree list events on the list's tree list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;

public class ListViewPluginProxy extends FormViewPluginProxy {
	private final Object view;

	public ListViewPluginProxy(List<IFormPlugin> plugIns, Object view) {
		super(plugIns);
		this.view = view;
	}

	public void setTreeListView(AbstractTreeListView treeListView) {
		((kd.bos.mvc.list.ListView) view).treeListView = treeListView;
	}

	private void fire(Consumer<ITreeListPlugin> event) {
		for (IFormPlugin p : new java.util.ArrayList<>(getPlugIns())) {
			if (p instanceof ITreeListPlugin) {
				event.accept((ITreeListPlugin) p);
			}
		}
	}

	public void fireCreateTreeListView(CreateTreeListViewEvent e) {
		fire(p -> p.createTreeListView(e));
	}

	public void fireInitializeTree() {
		EventObject e = new EventObject(view);
		fire(p -> p.initializeTree(e));
	}

	/** The tree list's custom parameters: the stand-in keeps none. */
	public void fireSetCustomerParam() {
	}

	public void fireInitTreeToolbar() {
		EventObject e = new EventObject(view);
		fire(p -> p.initTreeToolbar(e));
	}

	public void fireTreeToolbarClick(EventObject e) {
		fire(p -> p.treeToolbarClick(e));
	}

	public void fireBuildTreeListFilter(BuildTreeListFilterEvent e) {
		fire(p -> p.buildTreeListFilter(e));
	}

	public void fireRefreshNode(RefreshNodeEvent e) {
		fire(p -> p.refreshNode(e));
	}
}
