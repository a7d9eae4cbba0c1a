// Stand-in licence groups: refuses - no licence groups.
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

public class LicenseGroupUtil {
	public static Map<String, Object> getLicenseGroupV2(Object param) {
		return new HashMap<>();
	}
}
