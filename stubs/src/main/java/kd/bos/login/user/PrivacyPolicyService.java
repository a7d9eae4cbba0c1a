// Stand-in privacy policy switch: the public parameter "enableprivacy".
package kd.bos.login.user;

public class PrivacyPolicyService {
	public static boolean enablePrivacy() {
		return Boolean.parseBoolean(String.valueOf(kd.bos.servicehelper.parameter.SystemParamServiceHelper.getPublicParameter("enableprivacy")));
	}
}
