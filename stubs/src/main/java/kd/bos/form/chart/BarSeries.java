// Stand-in bar series: bar width, colour and animation are kept with its options.
package kd.bos.form.chart;

public class BarSeries extends Series {
	public BarSeries(String name) {
		super(name);
	}

	public void setBarWidth(String width) {
		props.put("barWidth", width);
	}

	public void setColor(String color) {
		props.put("color", color);
	}

	public void setAnimationDuration(int ms) {
		props.put("animationDuration", ms);
	}
}
