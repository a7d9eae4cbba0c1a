// Stand-in row of a data set: values by 0-based column index or by column name (case-insensitive).
package kd.bos.algo;

public interface Row {
	Object get(int index);

	Object get(String name);

	default String getString(int index) {
		Object v = get(index);
		return v == null ? null : String.valueOf(v);
	}

	default String getString(String name) {
		Object v = get(name);
		return v == null ? null : String.valueOf(v);
	}

	default Long getLong(int index) {
		Object v = get(index);
		return v == null ? null : ((Number) v).longValue();
	}

	default Long getLong(String name) {
		Object v = get(name);
		return v == null ? null : ((Number) v).longValue();
	}

	default Integer getInteger(String name) {
		Object v = get(name);
		return v == null ? null : ((Number) v).intValue();
	}
}
