// Stand-in icon control: the icon it shows.
package kd.bos.form.control;

public class Icon extends Control {
	public void setIconKey(String iconKey) {
		state.put("icon", iconKey);
	}
}
