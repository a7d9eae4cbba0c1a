// Stand-in entity type: the entity id that data entities belong to.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Host side: the entity whose entry this type is (null for an entity). */
	public String parentEntity;

	/** Values are kept by name, so any added property can be set on this type's entities. */
	public void addProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
	}

	public DynamicPropertyCollection getProperties() {
		return new DynamicPropertyCollection(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
