// Stand-in batch of entry row values: field names and rows of values in that order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		this.fields.addAll(java.util.Arrays.asList(fields));
	}

	public void addField(String field) {
		fields.add(field);
	}

	/** A field and its values down the rows (none: filled by addRow). */
	public void addField(String field, Object... values) {
		fields.add(field);
		for (int i = 0; i < values.length; i++) {
			if (rows.size() <= i) {
				rows.add(new Object[0]);
			}
			Object[] row = java.util.Arrays.copyOf(rows.get(i), fields.size());
			row[fields.size() - 1] = values[i];
			rows.set(i, row);
		}
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	/** Host side: the field names. */
	public List<String> getFields() {
		return fields;
	}

	/** Host side: the rows of values. */
	public List<Object[]> getRows() {
		return rows;
	}
}
