// Stand-in sub-entry entity type (an entry of an entry).
package kd.bos.entity;

public class SubEntryType extends EntryType {
	public SubEntryType(String name) {
		super(name);
	}
}
