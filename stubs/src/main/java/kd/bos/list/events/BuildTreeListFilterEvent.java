// Stand-in event of a tree node click in a tree list: plug-ins add the list filters of the node (cancel: no default filter).
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object nodeId;
	private final List<QFilter> filters = new ArrayList<>();
	private boolean cancel;

	public BuildTreeListFilterEvent(Object source, Object nodeId) {
		super(source);
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public void addQFilter(QFilter filter) {
		filters.add(filter);
	}

	public List<QFilter> getQFilters() {
		return filters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
