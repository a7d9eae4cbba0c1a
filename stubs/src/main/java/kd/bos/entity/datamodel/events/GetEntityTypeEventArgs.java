// Stand-in event asking plug-ins for the form's entity type (they may add properties to a copy).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {
	private final MainEntityType original;
	private MainEntityType newType;

	public GetEntityTypeEventArgs(MainEntityType original) {
		this.original = original;
	}

	public MainEntityType getOriginalEntityType() {
		return original;
	}

	public void setNewEntityType(MainEntityType newType) {
		this.newType = newType;
	}

	public MainEntityType getNewEntityType() {
		return newType;
	}
}
