// Stand-in show parameter of a bill form: with a pk the host loads that row of the form's entity.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;
	private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}
}
