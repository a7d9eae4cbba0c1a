// Stand-in style of a control's metadata.
package kd.bos.metadata.form;

public class Style {
	private Margin margin;

	public void setMargin(Margin margin) {
		this.margin = margin;
	}

	public Margin getMargin() {
		return margin;
	}

	private Padding padding;
	private Border border;

	public void setPadding(Padding padding) {
		this.padding = padding;
	}

	public void setBorder(Border border) {
		this.border = border;
	}

	@Override
	public String toString() {
		return "margin " + margin + ", padding " + padding + ", border " + border;
	}
}
