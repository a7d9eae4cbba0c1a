/*
 * String constants naming one entity type and its id, appids, prodnum, version, user and enable
 * property keys.
 */
package kd.bos.base.param.constant;

public interface GatedLaunchAppConst {
	
	String GATED_LAUNCH_APP_TYPE = "gated_launch_user_app";
	
	String PROP_ID = "id";
	String PROP_APP_IDS = "appids";
	String PROP_PROD_NUM = "prodnum";
	String PROP_VERSION = "version";
	String PROP_USER = "user";
	String PROP_ENABLE = "enable";
	
}
