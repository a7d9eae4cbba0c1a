// Stand-in sign-in error codes.
package kd.bos.exception;

public class LoginErrorCode {
	public static final ErrorCode loginBizException = new ErrorCode("loginBizException", "{0}");
}
