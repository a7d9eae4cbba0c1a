// Stand-in id generator: the one source of new ids for the store, DB and ORM stand-ins.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
	private static final AtomicLong NEXT = new AtomicLong(1000000000000L);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genLongId();
		}
		return ids;
	}
}
