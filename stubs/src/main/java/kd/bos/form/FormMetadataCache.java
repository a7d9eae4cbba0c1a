// Stand-in form metadata cache: form configurations read from the form definitions (forms/<formId>.properties).
package kd.bos.form;

import host.FormDef;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String formId) {
		FormDef def = FormDef.find(formId);
		return def == null ? null : new FormConfig(def.entity()).formId(formId);
	}
}
