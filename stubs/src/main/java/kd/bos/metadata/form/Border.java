// Stand-in border of a control's style.
package kd.bos.metadata.form;

public class Border {
	private String left;

	public void setLeft(String left) {
		this.left = left;
	}

	@Override
	public String toString() {
		return "left " + left;
	}
}
