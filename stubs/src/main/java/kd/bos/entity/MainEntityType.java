// Stand-in main entity type of a form's data.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/** Properties added at run time are not kept: nothing reads them back. */
	public void registerSimpleProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
	}

	public MainEntityType(String name) {
		super(name);
	}

	/** The entity's table: table= of its form definition (entities kept in the entity store have none). */
	public String getAlias() {
		host.FormDef def = host.FormDef.find(getName());
		return def == null ? null : def.get("table", null);
	}

	/** The entity and its entries (entries= of its definition). */
	public java.util.Map<String, EntityType> getAllEntities() {
		java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
		all.put(getName(), this);
		host.FormDef def = host.FormDef.find(getName());
		if (def != null) {
			for (String entry : def.pairs("entries").keySet()) {
				all.put(entry, new EntryType(entry).parent(this));
			}
		}
		return all;
	}

	public String getDBRouteKey() {
		return "basedata";
	}
}
