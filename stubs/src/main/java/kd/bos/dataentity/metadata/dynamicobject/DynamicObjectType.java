// Stand-in entity type: the entity id that data entities belong to.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
