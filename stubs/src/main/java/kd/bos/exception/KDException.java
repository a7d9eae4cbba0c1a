// Stand-in platform exception.
package kd.bos.exception;

/**
 * getArgs here always returns an empty array, while the platform's KDException returns the
 * arguments it was given.
 */
public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	private ErrorCode errorCode;

	public KDException(ErrorCode code, Object... args) {
		super(args == null || args.length == 0 ? code.getMessage() : java.text.MessageFormat.format(code.getMessage(), args));
		this.errorCode = code;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		this(code, args);
		initCause(cause);
	}

	public KDException(Throwable cause, String message) {
		super(message, cause);
	}

	/** The message arguments (the stand-in formats them into the message). */
	public Object[] getArgs() {
		return new Object[0];
	}

	public String getStackTraceMessage() {
		StringBuilder b = new StringBuilder();
		for (StackTraceElement e : getStackTrace()) {
			b.append(e).append("\r\n");
		}
		return b.toString();
	}
}
