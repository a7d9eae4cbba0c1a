// Stand-in user service: users are the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;

public class UserServiceHelper {
	public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object options) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Long id : userIds) {
			DynamicObject user = Store.get("bos_user", id);
			if (user != null) {
				Map<String, Object> row = new HashMap<>();
				for (String f : fields) {
					row.put(f, user.get(f));
				}
				out.add(row);
			}
		}
		return out;
	}

	public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
		Map<Long, String> out = new HashMap<>();
		for (Long id : userIds) {
			DynamicObject user = Store.get("bos_user", id);
			String path = user == null ? null : user.getString("picturefield");
			out.put(id, path != null && isGetFullPath ? UrlService.getCheckAuthImageUrl(path) : path);
		}
		return out;
	}

	/** name, number, phone, email of a bos_user row (empty when none). */
	public static Map<String, Object> getUserInfoByID(Long userId) {
		Map<String, Object> out = new HashMap<>();
		DynamicObject user = Store.get("bos_user", userId);
		if (user != null) {
			for (String f : new String[] { "id", "name", "number", "phone", "email" }) {
				out.put(f, user.get(f));
			}
		}
		return out;
	}

	/** The base type of each user (bos_user.usertype, a number; 200 an outside user). */
	public static Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
		Map<Long, Integer> out = new HashMap<>();
		for (Long id : userIds) {
			DynamicObject user = Store.get("bos_user", id);
			String type = user == null ? null : user.getString("usertype");
			if (type != null && type.trim().matches("\\d+")) {
				out.put(id, Integer.valueOf(type.trim()));
			}
		}
		return out;
	}

	/** The business partners a user is in charge of (bos_bizpartneruser rows of the user with isadmin true). */
	public static List<Long> getInChargeOfBizPartnerByUserId(Long userId) {
		List<Long> out = new ArrayList<>();
		for (DynamicObject r : Store.find("bos_bizpartneruser", new kd.bos.orm.query.QFilter("user", "=", userId),
				new kd.bos.orm.query.QFilter("isadmin", "=", true))) {
			out.add(r.getLong("bizpartner"));
		}
		return out;
	}

	/** The departments of a user's positions (bos_user.entryentity.dpt). */
	public static List<Long> getOrgsUserJoin(long userId) {
		List<Long> out = new ArrayList<>();
		DynamicObject user = Store.get("bos_user", userId);
		if (user != null) {
			for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
				if (row.get("dpt") != null) {
					out.add(row.getLong("dpt"));
				}
			}
		}
		return out;
	}

	private static DynamicObject userDefault(long userId) {
		List<DynamicObject> rows = Store.find("bas_userdefaultorg", new kd.bos.orm.query.QFilter("user", "=", userId));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The user's default org (bas_userdefaultorg.org), 0 when none. */
	public static long getUserDefaultOrgID(long userId) {
		DynamicObject d = userDefault(userId);
		Object org = d == null ? null : d.get("org");
		org = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
		return org == null ? 0L : ((Number) org).longValue();
	}

	public static void setUserDefaultOrg(long userId, long orgId) {
		DynamicObject d = userDefault(userId);
		if (d == null) {
			d = Store.create("bas_userdefaultorg");
			d.set("user", userId);
		}
		d.set("org", orgId);
		Store.save(d);
	}

	/** The orgs a user may switch to: those of the user's roles (perm_userrole.org). */
	public static kd.bos.permission.api.HasPermOrgResult getUserChangeAbleOrg(long userId, boolean includeAll) {
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject ur : Store.find("perm_userrole", new kd.bos.orm.query.QFilter("user", "=", userId))) {
			Object org = ur.get("org");
			org = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
			if (org != null && !orgs.contains(((Number) org).longValue())) {
				orgs.add(((Number) org).longValue());
			}
		}
		return new kd.bos.permission.api.HasPermOrgResult(false, orgs);
	}

	/** The business partners a user is bound to (bos_bizpartneruser: user, bizpartner). */
	public static List<Long> getBizPartnerByUserId(long userId) {
		List<Long> out = new ArrayList<>();
		for (DynamicObject r : Store.find("bos_bizpartneruser", new kd.bos.orm.query.QFilter("user", "=", userId))) {
			Object p = r.get("bizpartner");
			out.add(((Number) (p instanceof DynamicObject ? ((DynamicObject) p).getPkValue() : p)).longValue());
		}
		return out;
	}

	/** The enabled themes, number and version. */
	public static DynamicObject[] getDefaultUIThemeNumAndVerList() {
		return Store.find("bas_uitheme", new kd.bos.orm.query.QFilter("enable", "=", "1")).toArray(new DynamicObject[0]);
	}

	/** The user's own theme (bos_user.theme). */
	public static void setUserTheme(long userId, String themeNumber) {
		DynamicObject user = Store.get("bos_user", userId);
		user.set("theme", themeNumber);
		Store.save(user);
	}

	/** Switches the signed-in session to an org. */
	public static void switchUserDefaultOrg(long orgId) {
		kd.bos.context.RequestContext.get().setOrgId(orgId);
	}

	/** The user's theme (bos_user.theme, a theme number) when enabled, else the default theme: number and version. */
	public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
		DynamicObject user = Store.get("bos_user", userId);
		String own = user == null ? null : user.getString("theme");
		List<DynamicObject> themes = own == null ? new ArrayList<>()
				: Store.find("bas_uitheme", new kd.bos.orm.query.QFilter("number", "=", own), new kd.bos.orm.query.QFilter("enable", "=", "1"));
		if (themes.isEmpty()) {
			themes = Store.find("bas_uitheme", new kd.bos.orm.query.QFilter("isdefault", "=", Boolean.TRUE));
		}
		Map<String, Object> out = new HashMap<>();
		out.put("themeNum", themes.isEmpty() ? null : themes.get(0).getString("number"));
		out.put("themeVer", themes.isEmpty() ? null : themes.get(0).getString("version"));
		// the theme as the personal centre paints it: number, colour, background image, image theme or not
		DynamicObject t = themes.isEmpty() ? null : themes.get(0);
		out.put("number", t == null ? null : t.getString("number"));
		out.put("color", t == null ? null : t.getString("color"));
		out.put("background", t == null ? null : t.getString("background"));
		out.put("themetype", t != null && t.getString("background") != null && !t.getString("background").isEmpty());
		return out;
	}

	/** Whether the user has not signed in before (bos_user.firstlogin). */
	public static Boolean isFirstLogin(long userId) {
		DynamicObject user = Store.get("bos_user", userId);
		return user != null && user.containsProperty("firstlogin") && user.getBoolean("firstlogin");
	}

	/** The user has now signed in (bos_user.firstlogin cleared). */
	public static void updateFirstLoginFlag(Long userId) {
		DynamicObject user = Store.get("bos_user", userId);
		if (user != null) {
			user.set("firstlogin", false);
			Store.save(user);
		}
	}

	/** The user's own theme by the theme's id (bas_uitheme). */
	public static void setUserTheme(long userId, long themeId) {
		DynamicObject theme = Store.get("bas_uitheme", themeId);
		setUserTheme(userId, theme == null ? null : theme.getString("number"));
	}

	/** The user's theme as the main page reads it (see getUserThemeNumAndVerNew). */
	public static Map<String, Object> getUserTheme(long userId) {
		return getUserThemeNumAndVerNew(userId);
	}

	/** The style sheet of a theme (bas_uitheme.content), null when no such theme. */
	public static String getThemeCSS(String themeNum) {
		List<DynamicObject> themes = Store.find("bas_uitheme", new kd.bos.orm.query.QFilter("number", "=", themeNum));
		return themes.isEmpty() ? null : themes.get(0).getString("content");
	}
}
