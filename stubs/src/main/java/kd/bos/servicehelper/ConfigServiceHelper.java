// Stand-in global configuration: system properties (empty when unset).
package kd.bos.servicehelper;

public class ConfigServiceHelper {
	public static Object getGlobalConfiguration(String key) {
		return System.getProperty(key, "");
	}
}
