// Stand-in HTML control: shows the content set on it.
package kd.bos.form.control;

public class Html extends Control {
	public void setConent(String content) {
		state.put("content", content);
	}
}
