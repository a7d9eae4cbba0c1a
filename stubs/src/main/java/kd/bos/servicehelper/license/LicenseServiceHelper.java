// Stand-in licence service: refuses - no licensed apps, group totals 0, no product info.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LicenseServiceHelper {
	public static Set<String> getAvailableApps() {
		return new HashSet<>();
	}

	/** "true" on the public cloud; no licence says so. */
	public static String getPubTenantType() {
		return "false";
	}

	public static int getTotalNumber(String groupId) {
		return 0;
	}

	public static Map<String, String> getProductInfo() {
		return new HashMap<>();
	}

	public static List<Map<String, String>> getProductInfos() {
		return new ArrayList<>();
	}

	public static String getProductVersion() {
		return null;
	}
}
