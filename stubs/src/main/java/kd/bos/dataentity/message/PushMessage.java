// Stand-in push message: a body for a session, root page or web socket.
package kd.bos.dataentity.message;

public class PushMessage {
	private final PushMessageRange range;
	private final String to;
	private final String body;

	public PushMessage(PushMessageRange range, String to, String body) {
		this.range = range;
		this.to = to;
		this.body = body;
	}

	public PushMessageRange getRange() {
		return range;
	}

	public String getTo() {
		return to;
	}

	public String getBody() {
		return body;
	}
}
