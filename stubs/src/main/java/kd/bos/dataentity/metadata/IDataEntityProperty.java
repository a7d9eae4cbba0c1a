// Stand-in property of an entity: its name (and column and display name).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	/** The property's database column (none for a plain property). */
	default String getAlias() {
		return null;
	}

	default kd.bos.dataentity.entity.LocaleString getDisplayName() {
		return new kd.bos.dataentity.entity.LocaleString(getName());
	}
}
