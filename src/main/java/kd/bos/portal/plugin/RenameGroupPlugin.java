/*
 * Dialog for renaming a group. It seeds the "groupname" field from the caller's custom parameter,
 * returns the edited text to the parent on OK and closes, and on Cancel closes without returning
 * data.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RenameGroupPlugin extends AbstractFormPlugin {

	public static final String GROUPNAME = "groupname";
	
	@Override
	public void initialize() {
		super.initialize();
		
		addClickListeners("btnok", "btncancel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String groupName = (String) getView().getFormShowParameter().getCustomParam(GROUPNAME);
		getModel().setValue(GROUPNAME, groupName);
	}

	@Override
	public void click(EventObject evt) {
		// The key is lowercased, so the comparisons below match "btnok" and "btncancel" regardless
		// of the case of the configured key.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		
		if ("btnok".equals(key)) {
			confirm();
		} else if ("btncancel".equals(key)) {
			cancel();
		}
	}
	
	private void confirm() {
		// The field value must be non-null here, because toString is called on it directly.
		String groupName = getModel().getValue(GROUPNAME).toString();
		
		getView().returnDataToParent(groupName);
		getView().close();
	}
	
	private void cancel() {
		getView().close();
	}

}
