// Stand-in event in which tree list plug-ins may hand the list their own tree list view.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.AbstractTreeListView;

public class CreateTreeListViewEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private AbstractTreeListView view;

	public CreateTreeListViewEvent(Object source, AbstractTreeListView view) {
		super(source);
		this.view = view;
	}

	public AbstractTreeListView getView() {
		return view;
	}

	public void setView(AbstractTreeListView view) {
		this.view = view;
	}
}
