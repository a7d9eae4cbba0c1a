// Stand-in horizontal alignment of a chart part.
package kd.bos.form.chart;

public enum XAlign {
	left, center, right
}
