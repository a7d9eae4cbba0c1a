// Stand-in entity type: an entity or entry of a form definition, with its table, caption and properties (fields, fieldtypes=field:decimal, captions=field:text).
package kd.bos.entity;

import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	private EntityType parent;

	public EntityType(String name) {
		super(name);
	}

	EntityType parent(EntityType parent) {
		this.parent = parent;
		return this;
	}

	public EntityType getParent() {
		return parent;
	}

	/** The entity's table (table= of the definition, else T_ + its name). */
	public String getAlias() {
		host.FormDef def = host.FormDef.find(parent == null ? getName() : parent.getName());
		String table = def == null ? null : def.get("table", null);
		return parent == null && table != null ? table : "T_" + getName().toUpperCase(Locale.ROOT);
	}

	public LocaleString getDisplayName() {
		return new LocaleString(caption(getName()));
	}

	String caption(String key) {
		host.FormDef def = host.FormDef.find(parent == null ? getName() : parent.getName());
		return def == null ? key : def.pairs("captions").getOrDefault(key.toLowerCase(Locale.ROOT), key);
	}

	/** The fields of the entity (fields=) or of the entry (entries=entry:f1 f2); decimal fields are DecimalProp. */
	@Override
	public DynamicPropertyCollection getProperties() {
		host.FormDef def = host.FormDef.find(parent == null ? getName() : parent.getName());
		DynamicPropertyCollection props = new DynamicPropertyCollection(getName());
		if (def == null) {
			return props;
		}
		Iterable<String> fields = parent == null ? def.list("fields") : java.util.Arrays.asList(def.pairs("entries").getOrDefault(getName(), "").split(" "));
		for (String f : fields) {
			if (f.isEmpty()) {
				continue;
			}
			String caption = caption(f);
			String column = def.pairs("columns").getOrDefault(f, "F" + f.toUpperCase(Locale.ROOT));
			props.add("decimal".equals(def.pairs("fieldtypes").get(f)) ? new kd.bos.entity.property.DecimalProp(f, column, caption)
					: new IDataEntityProperty() {
						public String getName() {
							return f;
						}

						public String getAlias() {
							return column;
						}

						public LocaleString getDisplayName() {
							return new LocaleString(caption);
						}
					});
		}
		return props;
	}
}
