// Stand-in push message kinds.
package kd.bos.dataentity.message;

public enum PushMessageType {
	FormCommand
}
