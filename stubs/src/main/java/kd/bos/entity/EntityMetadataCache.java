// Stand-in entity metadata cache: the entity type of an entity id.
package kd.bos.entity;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		host.FormDef def = host.FormDef.find(entityName);
		// bills and basedata (modeltype= bill or base of the entity's definition) have a bill entity type
		return def != null && java.util.Arrays.asList("bill", "base").contains(def.get("modeltype", "")) ? new BillEntityType(entityName) : new MainEntityType(entityName);
	}
}
