// Stand-in distributed lock: one re-entrant lock per name in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks exist only within this process, unlike the real lock, which spans nodes.
 */
public class DLock {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	private final ReentrantLock lock;

	private DLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public static DLock create(String name) {
		return new DLock(LOCKS.computeIfAbsent(name, n -> new ReentrantLock()));
	}

	public void lock() {
		lock.lock();
	}

	public boolean tryLock(long timeoutMillis) {
		try {
			return lock.tryLock(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock() {
		lock.unlock();
	}
}
