/*
 * Sample card filter whose custom condition is billstatus = A, with the replace flag left to the
 * base class.
 */
package kd.bos.portal.plugin;

import kd.bos.orm.query.QFilter;

public class MyCustomFilter2 extends BillStatsCardCustomFilter {
	
	@Override
	public QFilter getCustomFilter() {
		
		QFilter myFilter = new QFilter("billstatus", "=", "A");
				
		return myFilter;
		
	}
}
