// Stand-in designer data: whether a form number is taken (a form definition ships or a bos_formmeta row has it).
package kd.bos.designer.dao;

import kd.bos.orm.query.QFilter;

public class DesignerData {
	public boolean checkNumber(String number) {
		return number != null && (host.FormDef.find(number) != null || !host.Store.find("bos_formmeta", new QFilter("number", "=", number)).isEmpty());
	}
}
