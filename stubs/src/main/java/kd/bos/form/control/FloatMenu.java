// Stand-in float menu: its items' clicks go to the item click listeners (as a tool bar's).
package kd.bos.form.control;

public class FloatMenu extends Toolbar {
}
