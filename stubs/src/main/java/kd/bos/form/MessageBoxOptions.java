// Stand-in buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
	None, OK, OKCancel, YesNo, YesNoCancel
}
