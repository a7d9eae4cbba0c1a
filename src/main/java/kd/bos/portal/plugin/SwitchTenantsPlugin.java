/*
 * Lists the tenants the current user belongs to and redirects the client to switch into the
 * focused one. afterCreateNewData opens a JDBC connection to the main database described by system
 * properties and fills the entryentity grid with tenant id and name. On btnok, switchTenant
 * resolves the user's fuid from bos_user, sends an openUrl action carrying tenant id and fuid, and
 * returns the tenant name to the parent before the view closes.
 */
package kd.bos.portal.plugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.KSqlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ConfigServiceHelper;

public class SwitchTenantsPlugin extends AbstractFormPlugin implements ClickListener, TabSelectListener {

	private static Log logger = LogFactory.getLog(SwitchTenantsPlugin.class);

	private static final String IMG_SERVER_URL = ConfigServiceHelper.getGlobalConfiguration("fileserver").toString();

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 从MC主库读取当前用户所在的租户
		String[] mcDBInfo = getMCMainDBInfo();
		String sql = "select t.fid, t.fname from t_mc_tenant t inner join t_mc_tenantuser u on u.ftenantid = t.fid where u.fuid = ? order by t.fid";
		try {
			// Loads the driver class before DriverManager is asked for a connection.
			Class.forName(mcDBInfo[0]);
			try (Connection conn = DriverManager.getConnection(mcDBInfo[1]); PreparedStatement ps = conn.prepareStatement(sql)) {
				// The query is bound by the request's uid, not by the user id.
				ps.setString(1, RequestContext.get().getUid());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						int row = this.getModel().createNewEntryRow("entryentity");
						this.getModel().setValue("tenantid", rs.getString("fid"), row);
						this.getModel().setValue("tenantname", rs.getString("fname"), row);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is only logged; the grid keeps whatever rows were added before it.
			logger.error("SwitchTenantsPlugin--afterCreateNewData--error" + ex);
		}
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		// Lower-casing makes the key match case-insensitive.
		switch (btn.getKey().toLowerCase()) {
		case "btnok":
			switchTenant();
			this.getView().close();
			break;
		}
	}

	/**
	 * 同一用户在多个租户的切换
	 */
	private void switchTenant() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
		// Uses the focused row, not a checkbox selection.
		int index = grid.getEntryState().getFocusRow();
		DynamicObject tenantInfo = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", index);

		// With no row found nothing is sent, but click still closes the view.
		if (tenantInfo == null) return;
		String tenantid = (String) tenantInfo.get("tenantid");
		
		RequestContext requestContext = RequestContext.get();
		String tenant_userid = requestContext.getUserId();
		// "0" is sent as the user id when no bos_user row matches.
		String userUid = "0";
		ORM orgORM = ORM.create();
		QFilter f1 = new QFilter("id", "=", tenant_userid);
		
		try (DataSet ds = orgORM.queryDataSet(SwitchTenantsPlugin.class.getName(), "bos_user", "fuid", new QFilter[] { f1 })) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				userUid = row.getString("fuid");
			}
		}
		
		String sRedirectURL = String.format("auth/yzjSwitchTenant.do?tenantId=%s&userid=%s", tenantid, userUid);

		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, String> mpURL = new HashMap<String, String>();
		mpURL.put("url", sRedirectURL);
		// The client performs the openUrl action with the redirect URL and openStyle "0".
		mpURL.put("openStyle", "0");
		proxy.addAction("openUrl", mpURL);

		Map<String, Object> reData = new HashMap<String, Object>();
		reData.put("name", tenantInfo.get("tenantname"));
		this.getView().returnDataToParent(reData);
	}
	
	/*
	 * 获取MC主库的信息
	 */
	private String[] getMCMainDBInfo() {
		String driver = System.getProperty("mcdbdriver_ksql");
		String url = System.getProperty("mcdburl_ksql");
		// The raw property value is decoded via KSqlUtil before it is used as the connection URL.
		url = KSqlUtil.decodeUrl(url);
		String[] mcDBInfo = {driver, url};
		return mcDBInfo;
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {

	}

	
}
