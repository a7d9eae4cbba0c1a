// Stand-in button.
package kd.bos.form.control;

public class Button extends Control {
}
