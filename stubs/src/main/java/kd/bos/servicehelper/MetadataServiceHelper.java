// Stand-in metadata service: the entity type of an entity id.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityName) {
		return new MainEntityType(entityName);
	}
}
