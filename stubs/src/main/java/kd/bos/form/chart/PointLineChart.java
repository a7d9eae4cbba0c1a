// Stand-in line chart: line series on a category x axis and a value y axis.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
	public LineSeries createSeries(String name) {
		LineSeries s = new LineSeries(name);
		series.add(s);
		return s;
	}

	@Override
	protected void putAxes() {
		state.put("xAxis", xAxes.toString());
		state.put("yAxis", yAxes.toString());
	}
}
