// Stand-in selected list row: the primary key of the row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	private String name;

	public ListSelectedRow(Object primaryKeyValue, String name) {
		this(primaryKeyValue);
		this.name = name;
	}

	private String number;

	public ListSelectedRow(Object primaryKeyValue, String name, String number) {
		this(primaryKeyValue, name);
		this.number = number;
	}

	/** The row's number (empty when its entity has none). */
	public String getNumber() {
		return number;
	}

	/** The row's name (empty when its entity has none). */
	public String getName() {
		return name;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	@Override
	public String toString() {
		return String.valueOf(primaryKeyValue);
	}
}
