// Stand-in asynchronous message: the text body handed to an async message handler.
package kd.bos.entity.api;

public class AsynMessage {
	private final String body;

	public AsynMessage(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
