// Stand-in entry entity type (an entry of a bill).
package kd.bos.entity;

public class EntryType extends EntityType {
	public EntryType(String name) {
		super(name);
	}
}
