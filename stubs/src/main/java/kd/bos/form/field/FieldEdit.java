// Stand-in field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
