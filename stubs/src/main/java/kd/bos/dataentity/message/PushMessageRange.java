// Stand-in push target kinds: a user session or a root page (web socket).
package kd.bos.dataentity.message;

public enum PushMessageRange {
	Session, RootPage
}
