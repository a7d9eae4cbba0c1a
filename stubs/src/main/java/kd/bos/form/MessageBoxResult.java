// Stand-in answers of a message box.
package kd.bos.form;

public enum MessageBoxResult {
	None, Yes, No, Cancel;

	public int getValue() {
		return ordinal();
	}
}
