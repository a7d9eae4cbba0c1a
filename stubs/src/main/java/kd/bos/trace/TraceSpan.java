// Stand-in trace span: tags are dropped.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
	public void addTag(String key, String value) {
	}

	@Override
	public void close() {
	}
}
