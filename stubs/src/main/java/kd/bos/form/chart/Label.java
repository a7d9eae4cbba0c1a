// Stand-in series label options (null: no labels).
package kd.bos.form.chart;

public class Label {
}
