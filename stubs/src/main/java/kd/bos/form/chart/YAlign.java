// Stand-in vertical alignment of a chart part.
package kd.bos.form.chart;

public enum YAlign {
	top, center, bottom
}
