// Stand-in data set of the algo engine: rows read in full from a query, walked once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
	@Override
	default Iterator<Row> iterator() {
		return this;
	}

	@Override
	default void close() {
	}
}
