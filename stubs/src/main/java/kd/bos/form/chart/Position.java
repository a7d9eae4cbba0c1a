// Stand-in chart positions (margins, axis places).
package kd.bos.form.chart;

public enum Position {
	left, right, top, bottom
}
