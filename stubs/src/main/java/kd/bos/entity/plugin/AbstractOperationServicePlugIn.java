// Stand-in operation service plug-in: the events of an operation run on the service side.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	private String operateKey;
	private OperateOption option = OperateOption.create();

	/** Host side: the operation this plug-in runs in. */
	public void init(String operateKey, OperateOption option) {
		this.operateKey = operateKey;
		this.option = option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
