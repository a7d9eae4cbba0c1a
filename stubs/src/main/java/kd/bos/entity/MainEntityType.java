// Stand-in main entity type of a form's data.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name) {
		super(name);
	}
}
