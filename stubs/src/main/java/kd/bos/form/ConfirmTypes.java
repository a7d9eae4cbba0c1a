// Stand-in kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete
}
