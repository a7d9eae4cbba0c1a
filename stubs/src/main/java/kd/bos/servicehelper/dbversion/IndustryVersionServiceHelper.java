// Stand-in product versions: rows of t_bas_industry_version by product number (the isv is not kept there).
package kd.bos.servicehelper.dbversion;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.VersionCaptionInfo;

public class IndustryVersionServiceHelper {
	private static List<IndustryVersionInfo> read(String productNumber) {
		return DB.query(DBRoute.meta, "select fversion, fupgradetime from t_bas_industry_version where fproductnumber = ?",
				new Object[] { productNumber }, rs -> {
					List<IndustryVersionInfo> out = new ArrayList<>();
					while (rs.next()) {
						out.add(new IndustryVersionInfo(rs.getString("fversion"), rs.getTimestamp("fupgradetime")));
					}
					return out;
				});
	}

	public static IndustryVersionInfo getVersion(String productNumber, String isv) {
		List<IndustryVersionInfo> rows = read(productNumber);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The versions of a product, each captioned with its version text. */
	public static List<IndustryVersionInfo> getCaption(String isv, String productNumber) {
		List<IndustryVersionInfo> rows = read(productNumber);
		rows.forEach(v -> v.getVerCaption().add(new VersionCaptionInfo(v.getVersion())));
		return rows;
	}
}
