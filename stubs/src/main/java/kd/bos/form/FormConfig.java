// Stand-in form configuration: what the form definitions say of a form.
package kd.bos.form;

public class FormConfig {
	private final String entityTypeId;

	public FormConfig(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	private String formId;

	/** The form's model type: modeltype= of its definition (bill, base, list, dynamic ...). */
	public String getModelType() {
		host.FormDef def = host.FormDef.find(formId);
		return def == null ? null : def.get("modeltype", "dynamic");
	}

	/** The form's caption: the name of its bos_formmeta row, else caption= of its definition, else its id. */
	public kd.bos.dataentity.entity.LocaleString getCaption() {
		java.util.List<kd.bos.dataentity.entity.DynamicObject> meta = host.Store.find("bos_formmeta", new kd.bos.orm.query.QFilter("number", "=", formId));
		Object name = meta.isEmpty() ? null : meta.get(0).get("name");
		if (name instanceof kd.bos.dataentity.entity.LocaleString) {
			return (kd.bos.dataentity.entity.LocaleString) name;
		}
		host.FormDef def = host.FormDef.find(formId);
		return new kd.bos.dataentity.entity.LocaleString(name != null ? name.toString() : def == null ? formId : def.get("caption", formId));
	}

	public FormConfig formId(String formId) {
		this.formId = formId;
		return this;
	}

	/** The number of the app the form belongs to (its bos_formmeta row's bizappid), null when none. */
	public String getBizAppNumber() {
		java.util.List<kd.bos.dataentity.entity.DynamicObject> meta = host.Store.find("bos_formmeta", new kd.bos.orm.query.QFilter("number", "=", formId));
		String appId = meta.isEmpty() ? null : meta.get(0).getString("bizappid");
		return appId == null ? null : kd.bos.entity.AppMetadataCache.getAppNumberById(appId);
	}
}
