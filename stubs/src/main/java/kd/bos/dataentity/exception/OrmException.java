// Stand-in ORM error with a code.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OrmException(String code, String message) {
		super(message);
	}
}
