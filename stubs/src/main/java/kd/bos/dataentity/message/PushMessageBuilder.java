// Stand-in push message builder (the message id and type are not kept).
package kd.bos.dataentity.message;

public class PushMessageBuilder {
	private PushMessageRange range;
	private String to;
	private String body;

	public static PushMessageBuilder create() {
		return new PushMessageBuilder();
	}

	public PushMessageBuilder body(String body) {
		this.body = body;
		return this;
	}

	public PushMessageBuilder to(String to) {
		this.to = to;
		return this;
	}

	public PushMessageBuilder range(PushMessageRange range) {
		this.range = range;
		return this;
	}

	public PushMessageBuilder id(String id) {
		return this;
	}

	public PushMessageBuilder type(PushMessageType type) {
		return this;
	}

	public PushMessage build() {
		return new PushMessage(range, to, body);
	}
}
