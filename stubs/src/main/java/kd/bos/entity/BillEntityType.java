// Stand-in entity type of a bill or basedata (modeltype=bill|base in its definition): the bill and its entries (entries=).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	public BillEntityType(String name) {
		super(name);
	}

	/** A bill always has a table. */
	@Override
	public String getAlias() {
		String table = super.getAlias();
		return table == null ? "T_" + getName().toUpperCase(java.util.Locale.ROOT) : table;
	}
}
