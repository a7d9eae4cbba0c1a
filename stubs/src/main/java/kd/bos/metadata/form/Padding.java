// Stand-in padding of a control's style.
package kd.bos.metadata.form;

public class Padding {
	private String top;
	private String left;
	private String bottom;

	public void setLeft(String left) {
		this.left = left;
	}

	public void setBottom(String bottom) {
		this.bottom = bottom;
	}

	public void setTop(String top) {
		this.top = top;
	}

	@Override
	public String toString() {
		return "top " + top + ", left " + left + ", bottom " + bottom;
	}
}
