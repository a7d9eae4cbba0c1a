// Stand-in cloud client settings: the cloud URL and client id/secret from system properties nextcloud.url, nextcloud.clientId, nextcloud.clientSecret (none by default).
package kd.bos.license;

public class NextCloud {
	public static final String CLOUD_URL = System.getProperty("nextcloud.url");
	public static final String CLIENT_ID = System.getProperty("nextcloud.clientId");
	public static final String CLIENT_SECRET = System.getProperty("nextcloud.clientSecret");
}
