// Stand-in vector icon: a clickable icon with its font class.
package kd.bos.form.control;

public class Vector extends Control {
	public void setFontClass(String fontClass) {
		state.put("fontclass", fontClass);
	}
}
