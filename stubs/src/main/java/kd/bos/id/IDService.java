// Stand-in id service: ids from the one id generator (kd.bos.id.ID).
package kd.bos.id;

public class IDService {
	private static final IDService INSTANCE = new IDService();

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return ID.genLongId();
	}
}
