// Stand-in margin of a control's style.
package kd.bos.metadata.form;

public class Margin {
	private String bottom;
	private String left;

	private String top;
	private String right;

	public void setTop(String top) {
		this.top = top;
	}

	public void setRight(String right) {
		this.right = right;
	}

	@Override
	public String toString() {
		return top + " " + right + " " + bottom + " " + left;
	}

	public void setBottom(String bottom) {
		this.bottom = bottom;
	}

	public void setLeft(String left) {
		this.left = left;
	}
}
