// Stand-in business exception: a message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(Throwable cause, ErrorCode code, Object... args) {
		super(cause, args == null || args.length == 0 ? code.getMessage() : java.text.MessageFormat.format(code.getMessage(), args));
	}
}
