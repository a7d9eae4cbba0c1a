// Stand-in form metadata cache: form configurations read from the form definitions (forms/<number>.properties), by form number or bos_formmeta id.
package kd.bos.form;

import host.FormDef;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String formId) {
		DynamicObject meta = FormDef.find(formId) == null ? Store.get("bos_formmeta", formId) : null;
		String number = meta == null ? formId : meta.getString("number");
		FormDef def = FormDef.find(number);
		return def == null ? null : new FormConfig(def.entity()).formId(number);
	}
}
