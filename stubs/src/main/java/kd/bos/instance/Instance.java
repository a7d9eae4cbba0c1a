// Stand-in instance info: app and cluster names from the system properties appName and clusterName.
package kd.bos.instance;

public class Instance {
	public static String getAppName() {
		return System.getProperty("appName", "bos");
	}

	public static String getClusterName() {
		return System.getProperty("clusterName", "cluster1");
	}
}
