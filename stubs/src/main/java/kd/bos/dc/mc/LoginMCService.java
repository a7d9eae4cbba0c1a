// Stand-in management centre: keeps gray user lists (mc_grayuserinfo), tenant values (mc_tenantdata) and web client files (mc_webclientfiles) in the store.
package kd.bos.dc.mc;

import java.util.Map;

import host.Store;

public class LoginMCService {
	public static LoginMCService create() {
		return new LoginMCService();
	}

	public void updateGrayUserInfo(Map<String, Object> userInfo) {
		Store.put("mc_grayuserinfo", "accountid", userInfo.get("accountId"), "userlist", userInfo.get("userList"));
	}

	/** A value the management centre keeps for a tenant (store entity mc_tenantdata: tenantid, key, value). */
	public void setMCData(String tenantId, String key, String value) {
		Store.find("mc_tenantdata", new kd.bos.orm.query.QFilter("tenantid", "=", tenantId), new kd.bos.orm.query.QFilter("key", "=", key))
				.forEach(r -> Store.delete("mc_tenantdata", r.getPkValue()));
		Store.put("mc_tenantdata", "tenantid", tenantId, "key", key, "value", value);
	}

	/** Deploys a key's web client files (store mc_webclientfiles: tenantid, dcid, isv, keys, files = "destPath/name <- fileServerPath" lines); no files removes them. */
	public void setWebClientFiles(kd.bos.mc.webclient.WebClientFiles client) {
		Store.find("mc_webclientfiles", new kd.bos.orm.query.QFilter("tenantid", "=", client.getTenantId()), new kd.bos.orm.query.QFilter("keys", "=", client.getKeys()))
				.forEach(r -> Store.delete("mc_webclientfiles", r.getPkValue()));
		StringBuilder files = new StringBuilder();
		for (kd.bos.mc.webclient.File f : client.getFiles()) {
			files.append(f.getDestPath()).append('/').append(f.getName()).append(" <- ").append(f.getFileServerPath()).append('\n');
		}
		if (files.length() > 0) {
			Store.put("mc_webclientfiles", "tenantid", client.getTenantId(), "dcid", client.getDcid(), "isv", client.getIsv(), "keys", client.getKeys(), "files", files.toString());
		}
	}

	public String getMCData(String tenantId, String key) {
		java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = Store.find("mc_tenantdata", new kd.bos.orm.query.QFilter("tenantid", "=", tenantId),
				new kd.bos.orm.query.QFilter("key", "=", key));
		return rows.isEmpty() ? null : rows.get(0).getString("value");
	}

	/** Whether the account runs in a gray (gated launch) environment: store mc_grayenvironment (accountid, gray). */
	public Boolean getGrayEnvironmentInfo() {
		for (kd.bos.dataentity.entity.DynamicObject row : host.Store.find("mc_grayenvironment",
				new kd.bos.orm.query.QFilter("accountid", "=", kd.bos.context.RequestContext.get().getAccountId()))) {
			return row.getBoolean("gray");
		}
		return Boolean.FALSE;
	}
}
