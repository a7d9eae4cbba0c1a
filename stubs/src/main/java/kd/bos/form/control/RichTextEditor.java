// Stand-in rich text editor: the text the user edits.
package kd.bos.form.control;

public class RichTextEditor extends Control {
	public String getText() {
		return (String) state.get("text");
	}

	public void setText(String text) {
		state.put("text", text);
	}
}
