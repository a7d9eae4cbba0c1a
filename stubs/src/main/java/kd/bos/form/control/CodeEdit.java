// Stand-in code editor: the text it shows and the user edits.
package kd.bos.form.control;

public class CodeEdit extends Control {
	public void setText(String text) {
		state.put("text", text);
	}

	public String getText() {
		return (String) state.get("text");
	}
}
