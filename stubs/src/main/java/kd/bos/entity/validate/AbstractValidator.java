// Stand-in validator of an operation: validate() looks at dataEntities and adds error messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private String operateKey;
	private final List<Object[]> errors = new ArrayList<>();

	public abstract void validate();

	/** Host side: the rows to validate and the operation. */
	public void init(String operateKey, ExtendedDataEntity[] dataEntities) {
		this.operateKey = operateKey;
		this.dataEntities = dataEntities;
		errors.clear();
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new Object[] { dataEntity, message });
	}

	/** Host side: the errors added, as {ExtendedDataEntity, message}. */
	public List<Object[]> getErrors() {
		return errors;
	}
}
