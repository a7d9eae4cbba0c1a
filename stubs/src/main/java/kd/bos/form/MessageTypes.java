// Stand-in message kinds of a message box.
package kd.bos.form;

public enum MessageTypes {
	Default, ComingSoon
}
