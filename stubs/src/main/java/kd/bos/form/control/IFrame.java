// Stand-in embedded page control: the URL it shows.
package kd.bos.form.control;

public class IFrame extends Control {
	public void setSrc(String src) {
		state.put("src", src);
	}
}
