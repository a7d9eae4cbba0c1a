// Stand-in axis types.
package kd.bos.form.chart;

public enum AxisType {
	category, value
}
