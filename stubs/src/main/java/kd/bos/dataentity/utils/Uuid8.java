// Stand-in short id: an 8-character random id.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
	public static String generateShortUuid() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
	}
}
