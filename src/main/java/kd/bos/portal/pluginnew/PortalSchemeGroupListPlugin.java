/*
 * Shows the list with one record of a fixed id always left out, on top of the filters the base
 * list sets.
 */
package kd.bos.portal.pluginnew;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class PortalSchemeGroupListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters come first and the exclusion is appended to them.
        super.setFilter(e);
        // 列表中排除该固定id的记录
        e.getQFilters().add(new QFilter("id", "<>", Long.valueOf(641718110033824768L)));
    }
}
