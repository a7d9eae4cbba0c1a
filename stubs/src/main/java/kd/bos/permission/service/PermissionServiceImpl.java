// Stand-in permission service: the all-user-app blacklist (perm_allusrappblacklist rows: bizapp, org).
package kd.bos.permission.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class PermissionServiceImpl {
	/** The blacklisted all-user apps: rows with no org, or with the signed-in org. */
	public Set<String> getAppBlackSet(Long userId) {
		Set<String> apps = new LinkedHashSet<>();
		for (DynamicObject row : host.Store.find("perm_allusrappblacklist")) {
			String org = row.getString("org.id");
			if (org == null || org.isEmpty() || org.equals(String.valueOf(RequestContext.get().getOrgId()))) {
				apps.add(row.getString("bizapp.id"));
			}
		}
		return apps;
	}

	/** The privacy statement of a form in a language that the user has not agreed to yet (pkid, formid, content), else empty. */
	public java.util.Map<String, String> getUserPrivacyStmt(String formId, String locale, Long userId) {
		java.util.Map<String, String> out = new java.util.HashMap<>();
		for (DynamicObject stmt : host.Store.find("privacystatement", new kd.bos.orm.query.QFilter("form.number", "=", formId),
				new kd.bos.orm.query.QFilter("locale.number", "=", locale))) {
			boolean agreed = !host.Store.find("userprivacystmt", new kd.bos.orm.query.QFilter("user.id", "=", userId),
					new kd.bos.orm.query.QFilter("privacystmt.id", "=", stmt.getPkValue()), new kd.bos.orm.query.QFilter("isagree", "=", "1")).isEmpty();
			out.clear();
			if (!agreed) {
				out.put("pkid", String.valueOf(stmt.getPkValue()));
				out.put("formid", formId);
				out.put("content", stmt.getString("content_tag"));
			}
		}
		return out;
	}
}
