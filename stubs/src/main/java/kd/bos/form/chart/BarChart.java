// Stand-in horizontal bar chart: categories may be on the y axis.
package kd.bos.form.chart;

public class BarChart extends HistogramChart {
}
