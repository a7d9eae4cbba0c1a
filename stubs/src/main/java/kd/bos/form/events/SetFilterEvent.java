// Stand-in event in which list plug-ins add the filters of the rows a list shows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<QFilter> qFilters;
	private List<QFilter> basedataCoreQFilters = new ArrayList<>();
	private String orderBy;

	public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
		super(source);
		this.qFilters = qFilters;
		this.orderBy = orderBy;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public List<QFilter> getBasedataCoreQFilters() {
		return basedataCoreQFilters;
	}

	public void setBasedataCoreQFilters(List<QFilter> basedataCoreQFilters) {
		this.basedataCoreQFilters = basedataCoreQFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
