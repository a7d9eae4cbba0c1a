// Stand-in filter scheme query: a scheme by id (T_BAS_FILTERSCHEME), null when there is none.
package kd.bos.list.query;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;

public class SchemeQuery {
	public FilterScheme getScheme(String schemeId) {
		return DB.query(DBRoute.basedata, "SELECT FSCHEMEID, FFORMID, FSCHEMENAME FROM T_BAS_FILTERSCHEME WHERE FSCHEMEID = ?", new Object[] { schemeId }, rs -> {
			if (!rs.next()) {
				return null;
			}
			FilterScheme f = new FilterScheme(rs.getString(1));
			f.setFormId(rs.getString(2));
			f.setSchemeName(rs.getString(3));
			return f;
		});
	}
}
