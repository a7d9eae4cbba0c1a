/*
 * Sample card filter that ORs the combined schema conditions with billstatus = A. It asks for the
 * result to replace the schema filter rather than be added to it.
 */
package kd.bos.portal.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.CardUtils;

public class MyCustomFilter extends BillStatsCardCustomFilter {
	
	@Override
	public QFilter getCustomFilter() {
		
		QFilter myFilter = new QFilter("billstatus", "=", "A");
		
        List<QFilter> filters = getSchemaFilter();
        
        QFilter resultFilter = CardUtils.getQFilterFromFilters(filters);
        
        // With no combined schema condition, the bill-status condition is returned alone.
        if(resultFilter!=null) {
        	return resultFilter.or(myFilter);
        }else {
        	return myFilter;
        }
		
	}
	
    @Override
    public boolean isReplaceSchemaFilter() {
        return true;
    }
}
