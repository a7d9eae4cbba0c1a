// Stand-in platform error codes.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
	public static final ErrorCode sQL = new ErrorCode("bos.sql", "{0}");
	public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "{0}");
}
