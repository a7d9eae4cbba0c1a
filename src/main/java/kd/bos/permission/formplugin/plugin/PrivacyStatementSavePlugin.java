/*
 * Attaches PrivacyStatementSaveValidate to the operation this plugin is bound to, so records are
 * checked by it.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class PrivacyStatementSavePlugin extends AbstractOperationServicePlugIn {

	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PrivacyStatementSaveValidate());
	}

}
