// Stand-in notification icon types.
package kd.bos.notification;

public enum IconType {
	Info, Warning, Error, Success
}
