/*
 * Field keys for two parallel groups, policy and privacy, each with an id, version, operation time
 * and operation flag, plus the two entry names.
 */
package kd.bos.portal.constant;

/**
 * 用户授权与隐私政策确认
 * 
 *
 */
public class PrivacyPolicyConst {

	public static final String ENTRYENTITY = "entryentity";
	public static final String PRIVACY_ENTRYENTITY = "privacy_entryentity";

	public static final String POLICYID = "policyid";
	public static final String POLICY_VERSION = "policy_version";
	public static final String POLICY_OPTIME = "policy_optime";
	public static final String POLICY_OPFLAG = "policy_opflag";

	/**
	 * The privacy fields mirror the policy fields above one for one.
	 */
	public static final String PRIVACYID = "privacyid";
	public static final String PRIVACY_VERSION = "privacy_version";
	public static final String PRIVACY_OPTIME = "privacy_optime";
	public static final String PRIVACY_OPFLAG = "privacy_opflag";

	/**
	 * Extra keys for both ids and for the display names of both operation flags.
	 */
	public static final String ID_PRIVACY = "id_privacy";
	public static final String ID_POLICY = "id_policy";
	public static final String POLICY_OPFLAG_NAME = "policy_opflag_name";
	public static final String PRIVACY_OPFLAG_NAME = "privacy_opflag_name";
}
