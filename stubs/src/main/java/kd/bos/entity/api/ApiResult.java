// Stand-in result of a web API call.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private String errorCode;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.errorCode = "0";
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		return fail(message, "500");
	}

	public static ApiResult fail(String message, String errorCode) {
		ApiResult r = new ApiResult();
		r.message = message;
		r.errorCode = errorCode;
		return r;
	}

	private int httpStatus = 200;

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
