/*
 * Resolves a short service name to an implementation class name through a fixed map, filled once
 * in the static block. It then returns the singleton that TypesContainer keeps for that class.
 */
package kd.bos.base.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class ServiceFactory {
	private static Map<String, String> serviceMap = new HashMap(8);

	static {
		serviceMap.put("BaseSysParameterUpgradeService", "kd.bos.upgradeservice.BaseSysParameterUpgradeService");
	}

	public static Object getService(String serviceName) {
		String className = (String) serviceMap.get(serviceName);
		// An unregistered name throws a RuntimeException. Its localized message carries the
		// requested name and the current app name.
		if (className == null) {
			String appName = Instance.getAppName();
			throw new RuntimeException(
					String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_0",
							"bos-portal-plugin", new Object[0]), new Object[] { serviceName, appName }));
		}

		// Repeated calls with the same name get the instance registered for that class name.
		Object service = TypesContainer.getOrRegisterSingletonInstance(className);
		return service;
	}
}
