// Stand-in custom control: keeps the data sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	public void setData(Object data) {
		state.put("data", data);
	}
}
