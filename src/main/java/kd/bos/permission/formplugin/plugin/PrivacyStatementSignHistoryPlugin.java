/*
 * Lists one user's signing history for one form's privacy statements. The opener passes a JSON map
 * under the filterParams custom parameter, and afterCreateNewData copies it into the page cache.
 * setFilter reads it back on each list query to add user and form conditions, so the cache must be
 * filled before the list loads data. Chat events on this list are always cancelled.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class PrivacyStatementSignHistoryPlugin  extends  AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(PrivacyStatementSignHistoryPlugin.class);
	private static final String KEY_MAINBAR = "tbmain";
	private static final String FILTER_PARAMS="filterParams";

	public void chat(ChatEvent e) {
		e.setCancel(true);
		return;
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { KEY_MAINBAR });
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String filterMapStr = (String) this.getView().getFormShowParameter().getCustomParam(FILTER_PARAMS);
		// The page cache keeps the raw JSON string for later requests of the same page, where
		// setFilter reads it.
		this.getPageCache().put(FILTER_PARAMS,filterMapStr );
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		addUserFilter(filters);
	}

	private void addUserFilter(List<QFilter> filters) {
		String filterMapStr = this.getPageCache().get(FILTER_PARAMS);
		// The keys userId and form match the map built by PrivacyStatementSignPlugin.showHistory.
		Map<String,Object> filterMap =(Map<String,Object>)SerializationUtils.fromJsonString(filterMapStr, Map.class);
		Object userId = filterMap.get("userId");
		Object form=filterMap.get("form");

		QFilter userFilter  = new QFilter("user", "=", userId) ;
		// The form is matched through the signed statement's form number, not through a field on
		// the history row itself.
		QFilter formFilter = new QFilter("privacystmt.form.number", "=", form);

		filters.add(userFilter);
		filters.add(formFilter);
	}
}
