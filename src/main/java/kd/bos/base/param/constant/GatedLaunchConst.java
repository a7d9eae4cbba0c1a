/*
 * String constants naming one entity type and its id and user property keys.
 */
package kd.bos.base.param.constant;

public interface GatedLaunchConst {
	
	String GATED_LAUNCH_TYPE = "gated_launch_user";
	
	String PROP_ID = "id";
	String PROP_USER = "user";
}
