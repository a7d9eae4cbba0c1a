// Stand-in filter scheme service: the preset filter schemes of an entity are the store's bos_filterscheme rows with preset true; a form's usable schemes are T_BAS_FILTERSCHEME rows.
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {
	/** The filter schemes of a form the signed-in user may use: T_BAS_FILTERSCHEME rows that are fixed or the user's own. */
	public static List<FilterScheme> getSchemeList(String formId) {
		List<FilterScheme> out = new ArrayList<>();
		kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, "SELECT FSCHEMEID, FSCHEMENAME FROM T_BAS_FILTERSCHEME WHERE FFORMID = ? AND (FISFIXED = '1' OR FUSERID = ?) ORDER BY FSEQ",
				new Object[] { formId, Long.valueOf(kd.bos.context.RequestContext.get().getUserId()) }, rs -> {
					while (rs.next()) {
						FilterScheme f = new FilterScheme(rs.getString(1));
						f.setSchemeName(rs.getString(2));
						out.add(f);
					}
					return null;
				});
		return out;
	}

	/** The number of the entity's rows under a T_BAS_FILTERSCHEME scheme (FFILTERCONTENT: [{field, cp, value}]) and an extra filter. */
	public static int getQFilterCount(String schemeId, String entityId, QFilter extra) {
		String content = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, "SELECT FFILTERCONTENT FROM T_BAS_FILTERSCHEME WHERE FSCHEMEID = ?",
				new Object[] { schemeId }, rs -> rs.next() ? rs.getString(1) : null);
		if (content == null) {
			throw new kd.bos.exception.KDException("filter scheme " + schemeId + " not found");
		}
		List<QFilter> filters = new ArrayList<>();
		com.alibaba.fastjson.JSONArray conditions = com.alibaba.fastjson.JSON.parseArray(content);
		for (int i = 0; conditions != null && i < conditions.size(); i++) {
			com.alibaba.fastjson.JSONObject c = conditions.getJSONObject(i);
			filters.add(new QFilter(c.getString("field"), c.getString("cp"), c.get("value")));
		}
		if (extra != null) {
			filters.add(extra);
		}
		return Store.find(entityId, filters.toArray(new QFilter[0])).size();
	}

	public static List<FilterScheme> getPreSchemeList(String entityId) {
		List<FilterScheme> out = new ArrayList<>();
		for (DynamicObject row : Store.find("bos_filterscheme", new QFilter("entity", "=", entityId), new QFilter("preset", "=", true))) {
			out.add(new FilterScheme(row.getString("id")));
		}
		return out;
	}
}
