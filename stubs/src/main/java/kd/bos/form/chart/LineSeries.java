// Stand-in line series.
package kd.bos.form.chart;

public class LineSeries extends Series {
	public LineSeries(String name) {
		super(name);
	}

	public void setItemColor(String color) {
		props.put("itemColor", color);
	}

	public void setAreaColor(int x, int y, int x2, int y2, java.util.List<GradientItem> items) {
		props.put("areaColor", x + "," + y + "," + x2 + "," + y2 + " " + items);
	}
}
