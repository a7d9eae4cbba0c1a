// Stand-in transaction handle (the stand-in database commits each statement).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	public boolean isRollback() {
		return rollback;
	}

	/**
	 * Does nothing here, so markRollback undoes no statement; a real handle rolls marked work back
	 * on close.
	 */
	@Override
	public void close() {
	}
}
