// Stand-in image control: the picture URL it shows.
package kd.bos.form.control;

public class Image extends Control {
	public void setUrl(String url) {
		state.put("url", url);
	}
}
