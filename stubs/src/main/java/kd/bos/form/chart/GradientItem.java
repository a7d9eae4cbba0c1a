// Stand-in gradient stop: an offset and its colour.
package kd.bos.form.chart;

public class GradientItem {
	private double offset;
	private String color;

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String toString() {
		return offset + ":" + color;
	}
}
