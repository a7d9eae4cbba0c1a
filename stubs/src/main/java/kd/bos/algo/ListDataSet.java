// Stand-in data set over rows held in memory (column names and values).
package kd.bos.algo;

import java.util.List;
import java.util.Locale;

public class ListDataSet implements DataSet {
	private final List<String> columns;
	private final List<Object[]> rows;
	private int next;

	public ListDataSet(List<String> columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		Object[] values = rows.get(next++);
		return new Row() {
			public Object get(int index) {
				return values[index];
			}

			public Object get(String name) {
				int i = columns.indexOf(name.toLowerCase(Locale.ROOT));
				if (i < 0) {
					throw new IllegalArgumentException("no column " + name);
				}
				return values[i];
			}
		};
	}
}
