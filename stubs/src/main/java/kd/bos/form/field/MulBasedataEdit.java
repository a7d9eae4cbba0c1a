// Stand-in multi-select basedata field: its F7 button opens a multi-select lookup list.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
	/** A filter the lookup list always applies. */
	public void setQFilter(kd.bos.orm.query.QFilter filter) {
		state.put("qfilter", filter.toString());
	}
}
