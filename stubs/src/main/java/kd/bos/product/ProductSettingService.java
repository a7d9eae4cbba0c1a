// Stand-in product setting service (found through kd.bos.service.ServiceFactory).
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {
	List<String> getAppMenuBlackList(String appId);

	/** The blacklisted apps ("blackAppIds") and menus ("blackMenus") among apps given as app id -> cloud id. */
	java.util.Map<String, List<String>> getBlackMenuAndApp(java.util.Map<String, String> appMaps);
}
