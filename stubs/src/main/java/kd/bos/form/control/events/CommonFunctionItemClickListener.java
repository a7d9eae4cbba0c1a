// Stand-in listener of the common functions control.
package kd.bos.form.control.events;

public interface CommonFunctionItemClickListener {
	void itemClick(CommonFunctionItemClickEvent evt);
}
