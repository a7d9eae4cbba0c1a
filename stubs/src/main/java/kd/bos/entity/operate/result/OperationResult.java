// Stand-in result of an operation: success, the rows done, the validation errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	@Override
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/** The validation and error messages, one per failure. */
	public List<String> getAllErrorInfo() {
		return errors;
	}
}
