/*
 * Shares one string constant, a session key, with the portal utilities.
 */
package kd.bos.portal.util;

public class Constants {
	/**
	 * session用于保存新门户信息的唯一标识
	 */
	public static final String TEMP_SESSION_SAVE_NEW_PORTAL = "tempnewportal";
}
