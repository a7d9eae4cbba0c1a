// Stand-in bar (histogram) chart: bar series on two axes.
package kd.bos.form.chart;

public class HistogramChart extends PointLineChart {
}
