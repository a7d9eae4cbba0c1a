/*
 * Adds ElectronicContractSaveValidate to the validators of the operation this plugin is bound to,
 * so its checks run on the operation's entities.
 */
package kd.bos.sysint.formplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ElectronicContractSavePlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ElectronicContractSaveValidate());
	}
}
