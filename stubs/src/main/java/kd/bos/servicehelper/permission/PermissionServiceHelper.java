// Stand-in permission service: administrators are the users of the store's perm_admin rows.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static boolean isAdminUser(long userId) {
		return QueryServiceHelper.exists("perm_admin", new QFilter[] { new QFilter("user.id", "=", userId) });
	}

	/** The users an administrator manages: perm_admin.chargeusers (user ids, comma separated), all when empty. */
	public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(long userId) {
		java.util.List<Long> ids = new java.util.ArrayList<>();
		java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.find("perm_admin", new QFilter("user.id", "=", userId));
		String charge = rows.isEmpty() ? "" : rows.get(0).getString("chargeusers");
		if (!rows.isEmpty() && (charge == null || charge.trim().isEmpty())) {
			return new kd.bos.permission.api.UserScopeResult(true, ids);
		}
		for (String id : charge.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.valueOf(id.trim()));
			}
		}
		return new kd.bos.permission.api.UserScopeResult(false, ids);
	}

	/** The orgs an administrator is in charge of: perm_admin.chargeorgs (org ids, comma separated), all when empty. */
	public static kd.bos.permission.api.HasPermOrgResult getAdminChargeOrg(long userId, String viewType) {
		java.util.List<Long> ids = new java.util.ArrayList<>();
		java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.find("perm_admin", new QFilter("user.id", "=", userId));
		String charge = rows.isEmpty() ? "" : rows.get(0).getString("chargeorgs");
		if (!rows.isEmpty() && (charge == null || charge.trim().isEmpty())) {
			return new kd.bos.permission.api.HasPermOrgResult(true, ids);
		}
		for (String id : charge.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.valueOf(id.trim()));
			}
		}
		return new kd.bos.permission.api.HasPermOrgResult(false, ids);
	}

	/** An administrator of this type (perm_admin.admintype, "10" the super administrator). */
	public static boolean isAdminUser(long userId, String adminType) {
		return QueryServiceHelper.exists("perm_admin", new QFilter[] { new QFilter("user.id", "=", userId), new QFilter("admintype", "=", adminType) });
	}

	/** The app ids a user may use: every app for an administrator, else the apps (perm_roleperm.bizapp) of the user's roles (perm_userrole). */
	public static java.util.List<String> getUserBizApps(Long userId) {
		java.util.List<String> apps = new java.util.ArrayList<>();
		if (isAdminUser(userId)) {
			host.Store.find("bos_devportal_bizapp").forEach(a -> apps.add(a.getString("id")));
			return apps;
		}
		for (kd.bos.dataentity.entity.DynamicObject ur : host.Store.find("perm_userrole", new QFilter("user.id", "=", userId))) {
			for (kd.bos.dataentity.entity.DynamicObject rp : host.Store.find("perm_roleperm", new QFilter("role.id", "=", ur.get("role.id")))) {
				String app = rp.getString("bizapp.id");
				if (app != null && !apps.contains(app)) {
					apps.add(app);
				}
			}
		}
		return apps;
	}

	/** 1 when one of the user's roles (perm_userrole) grants the permission item on the entity of the app (perm_roleperm), else 0. */
	public static int checkPermission(Long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
		for (kd.bos.dataentity.entity.DynamicObject ur : host.Store.find("perm_userrole", new QFilter("user.id", "=", userId))) {
			if (QueryServiceHelper.exists("perm_roleperm", new QFilter[] { new QFilter("role.id", "=", ur.get("role.id")),
					new QFilter("bizapp.id", "=", appId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId) })) {
				return 1;
			}
		}
		return 0;
	}

	/** The orgs of a user's roles (perm_userrole.org). */
	public static java.util.List<Long> getUserOrgs(long userId) {
		java.util.List<Long> out = new java.util.ArrayList<>();
		for (kd.bos.dataentity.entity.DynamicObject ur : host.Store.find("perm_userrole", new QFilter("user.id", "=", userId))) {
			if (ur.get("org") != null) {
				out.add(ur.getLong("org"));
			}
		}
		return out;
	}

	/** The menus of an app the user may not open: menus with a permission item no role of the user grants (none for administrators). */
	public static java.util.List<String> getAllNoPermMenuIdsByAppId(long userId, String appId) {
		java.util.List<String> out = new java.util.ArrayList<>();
		if (isAdminUser(userId)) {
			return out;
		}
		for (kd.bos.entity.AppMenuInfo m : kd.bos.entity.AppMetadataCache.getAppMenusInfoByAppId(appId)) {
			String item = m.getPermission();
			if (item != null && !item.isEmpty() && checkPermission(userId, "DIM_ORG", 0L, appId, m.getFormId(), item) == 0) {
				out.add(m.getId());
			}
		}
		return out;
	}

	public static java.util.Map<String, java.util.Set<String>> getUserNoPermMenuByBatchApp(Long userId, java.util.Set<String> appIds) {
		java.util.Map<String, java.util.Set<String>> out = new java.util.HashMap<>();
		for (String appId : appIds) {
			out.put(appId, new java.util.HashSet<>(getAllNoPermMenuIdsByAppId(userId, appId)));
		}
		return out;
	}

	public static boolean checkUserBizApp(long userId, String bizAppId) {
		return getUserBizApps(userId).contains(bizAppId);
	}

	/** The orgs a user has permissions in: all for an administrator, else the orgs of the user's roles. */
	public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(long userId) {
		return new kd.bos.permission.api.HasPermOrgResult(isAdminUser(userId), getUserOrgs(userId));
	}
}
