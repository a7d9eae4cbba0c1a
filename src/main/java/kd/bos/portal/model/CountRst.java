package kd.bos.portal.model;

/**
 * A bill-count card's result: the count (or sum) as text, when it was taken and an error code.
 */
public class CountRst {
	/**
	 * This is text because it holds either a number or, when the filter scheme was deleted, a
	 * message.
	 */
	private String count;
	/**
	 * Milliseconds since the epoch as text, taken when the count was computed.
	 */
	private String timeStamp;
	/**
	 * Null when the count succeeded.
	 */
	private String errorCode;

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
