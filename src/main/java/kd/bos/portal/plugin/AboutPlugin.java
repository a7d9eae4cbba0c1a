package kd.bos.portal.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 关于页面
 * 
 */
public class AboutPlugin extends AbstractFormPlugin {
	/**
	 * Product numbers matched against fproductnumber; the query in getVersionInfos binds the same
	 * two values.
	 */
	private static final String COSMIC_BOS = "cosmic_bos";
	private static final String COSMIC_BIZ = "cosmic_biz";

	/**
	 * Panels 1 and 2 of each group are revealed along with a product's version, panels 3 and 4
	 * along with the license version.
	 */
	private static final String BOSFLEXPANELAP_1 = "bosflexpanelap1";
	private static final String BOSFLEXPANELAP_2 = "bosflexpanelap2";
	private static final String BOSFLEXPANELAP_3 = "bosflexpanelap3";
	private static final String BOSFLEXPANELAP_4 = "bosflexpanelap4";
	private static final String BIZFLEXPANELAP_1 = "bizflexpanelap1";
	private static final String BIZFLEXPANELAP_2 = "bizflexpanelap2";
	private static final String BIZFLEXPANELAP_3 = "bizflexpanelap3";
	private static final String BIZFLEXPANELAP_4 = "bizflexpanelap4";


	private static Log logger = LogFactory.getLog(AboutPlugin.class);

	private static final String SN = "sn";
	private static final String VALIDDATE = "validdate";
	private static final String COPYRIGHT = "copyright";

	private static final String EXPDATE = "expdate";
	private static final String LICVERSION = "licversion";

	private static final String VERSION = "version";
	private static final String BOS_VERSION_DATE = "bosversiondate";

	private static final String BIZ_VERSION = "bizversion";
	private static final String BIZ_VERSION_DATE = "bizversiondate";
	private static final String BIZ_LICVERSION = "bizlicversion";
	private static final String BIZ_EXPDATE = "bizexpdate";

	@Override
	public void afterCreateNewData(EventObject e) {
		initData();
	}

	@Override
	public void afterBindData(EventObject evt) {
		Lang lang = RequestContext.get().getLang();
		Image logo = (Image) this.getControl("imageap");
		// Both Chinese locales get the Chinese logo; any other language gets the other image.
		if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			logo.setUrl("/images/pc/other/logo_ccs_cn_242_72.png");
		} else {
			logo.setUrl("/images/pc/other/logo_ccs_abbr_278_72.png");
		}
	}

	private void initData() {
		IDataModel model = getModel();
		model.setValue(SN, "");
		model.setValue(VALIDDATE, "");
		// Calendar.get(1) reads the YEAR field, so the localized prefix is followed by the current
		// year.
		model.setValue(COPYRIGHT, ResManager.loadKDString("示例开发团队 版权所有©1993-", "AboutPlugin_0", "bos-portal-plugin", new Object[0])+ Calendar.getInstance().get(1));

		setVersionInfo();
	}

	private void setVersionInfo() {
		List<Version> versions = getVersionInfos();
		IDataModel model = getModel();
		// Hiding all eight panels first means that missing product or license data leaves its
		// panels hidden.
		getView().setVisible(Boolean.FALSE, new String[] { BOSFLEXPANELAP_1, BOSFLEXPANELAP_2, BOSFLEXPANELAP_3, BOSFLEXPANELAP_4, BIZFLEXPANELAP_1, BIZFLEXPANELAP_2, BIZFLEXPANELAP_3, BIZFLEXPANELAP_4 });
		List<String> products = new ArrayList(versions.size());
		// Rows for other product numbers are ignored; if one product appears in several rows, the
		// values from the last row win.
		for (Version version : versions) {
			if (COSMIC_BOS.equals(version.getProductNumber())) {
				model.setValue(VERSION, "COSMICV" + version.getVersion());
				model.setValue(BOS_VERSION_DATE, version.getUpgradeTime());

				getView().setVisible(Boolean.TRUE, new String[] { BOSFLEXPANELAP_1, BOSFLEXPANELAP_2 });
				products.add(COSMIC_BOS);
			} else if (COSMIC_BIZ.equals(version.getProductNumber())) {
				model.setValue(BIZ_VERSION, "CONSTELLATIONV" + version.getVersion());
				model.setValue(BIZ_VERSION_DATE, version.getUpgradeTime());

				getView().setVisible(Boolean.TRUE, new String[] { BIZFLEXPANELAP_1, BIZFLEXPANELAP_2 });
				products.add(COSMIC_BIZ);
			}
		}
		// Expiry dates are written whenever product info exists, even when the license version is
		// blank and panels 3 and 4 stay hidden; both fields take the same expdate entry.
		Map<String, String> prodMap = LicenseServiceHelper.getProductInfo();
		if (prodMap != null) {
			String licenseVersion = LicenseServiceHelper.getProductVersion();
			if (StringUtils.isNotBlank(licenseVersion)) {
				// The same license version, prefixed with V, feeds both the platform and the
				// business fields.
				model.setValue(LICVERSION, "V" + licenseVersion);
				model.setValue(BIZ_LICVERSION, "V" + licenseVersion);

				if (products.contains(COSMIC_BOS)) {
					getView().setVisible(Boolean.TRUE, new String[] { BOSFLEXPANELAP_3, BOSFLEXPANELAP_4 });
				}
				if (products.contains(COSMIC_BIZ)) {
					getView().setVisible(Boolean.TRUE, new String[] { BIZFLEXPANELAP_3, BIZFLEXPANELAP_4 });
				}
			}
			model.setValue(EXPDATE, prodMap.get(EXPDATE));
			model.setValue(BIZ_EXPDATE, prodMap.get(EXPDATE));
		}
	}

	private List<Version> getVersionInfos() {
		String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber in (?, ?);";
		Object[] params = { "cosmic_bos", "cosmic_biz" };
		// On any query exception the error is logged and this empty list is returned, so the page
		// still opens with the version panels hidden.
		List<Version> versions = Collections.emptyList();
		try {
			versions = DB.query(DBRoute.meta, sql, params, (ResultSet resultSet) -> {
				// getRow() is 0 before the cursor moves, so this is only a starting capacity.
				List<AboutPlugin.Version> result = new ArrayList<>(resultSet.getRow());
				while (resultSet.next()) {
					AboutPlugin.Version version = new AboutPlugin.Version();

					version.setId(resultSet.getString("fid"));
					version.setVersion(resultSet.getString("fversion"));
					version.setProductNumber(resultSet.getString("fproductnumber"));
					version.setUpgradeTime(resultSet.getDate("fupgradetime"));

					result.add(version);
				}
				return result;
			});
		} catch (Exception e) {
			logger.error("查询发布版本信息异常...", e);
		}
		return versions;
	}

	/**
	 * Row holder for one t_bas_industry_version record; getVersion and setVersion read and write
	 * the ownVersion field.
	 */
	static class Version {
		private String id;
		private String ownVersion;
		private String productNumber;
		private Date upgradeTime;

		public String getId() {
			return this.id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getVersion() {
			return this.ownVersion;
		}

		public void setVersion(String ownVersion) {
			this.ownVersion = ownVersion;
		}

		String getProductNumber() {
			return this.productNumber;
		}

		void setProductNumber(String productNumber) {
			this.productNumber = productNumber;
		}

		Date getUpgradeTime() {
			return this.upgradeTime;
		}

		void setUpgradeTime(Date upgradeTime) {
			this.upgradeTime = upgradeTime;
		}
	}
}
