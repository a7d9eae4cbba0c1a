// Stand-in entity type: named by its entity id (or, for a bound class, the class name).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();
}
