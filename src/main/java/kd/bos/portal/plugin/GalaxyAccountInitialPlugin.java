/*
 * In Galaxy run mode, sets up the root organization (id 100000) once when the form initializes,
 * unless a flag shows setup already ran. The flag is read from the page cache first and otherwise
 * from a system parameter. Setup saves the org management mode and the flag, caches both, then
 * renames the root org and its structure rows to the current account's name with number "100".
 */
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class GalaxyAccountInitialPlugin  extends AbstractFormPlugin{

	private static final String	INITIAL_ACOUNT		= "initalacounts";
	
	private static final long ROOT_ORG_ID = 100_000L;
	
	@Override
	public void initialize() {
		if(RunModeServiceHelper.isGalaxyMode()) {
			int isInitailAcount = getInitalAcount();
			if(isInitailAcount == 0)
				initialAcount();
		}	
	}
	
	/**
	 * 获取是否初始化过标识
	 */
	private int getInitalAcount() {
		int initial = 0;
		String initialAcount = getPageCache().get(INITIAL_ACOUNT);
		if (StringUtils.isEmpty(initialAcount)) {
			DynamicObject paramObj = ParameterReader
					.getSystemParameter(null, "83bfebc8000037ac", ROOT_ORG_ID, 0L);
			if (paramObj == null)
				return 0;
			return paramObj.getInt(INITIAL_ACOUNT);
		}
		initial = Integer.parseInt(initialAcount);
		return initial;
	}
	
	/**
	 * The flag is saved and cached before updateOrg, so later opens skip setup even when updateOrg
	 * returns early because the root org or its structure rows are missing.
	 */
	private void initialAcount() {
		saveOrgManageMode(1);
		getPageCache().put("orgmanagemode", Integer.toString(1));
		Map<String, Object> paramMap = new HashMap<>(1);
		paramMap.put(INITIAL_ACOUNT, 1);
		SystemParamServiceHelper.saveAppParameter("15", ROOT_ORG_ID, 0L, "83bfebc8000037ac", paramMap);
		getPageCache().put(INITIAL_ACOUNT, String.valueOf(1));
		updateOrg();
	} 

	public void updateOrg() {
		String selectFields = "id,number,name";
		QFilter orgIdFilter = new QFilter("id", "=", ROOT_ORG_ID);
		DynamicObject orgObjArr = BusinessDataServiceHelper.loadSingle("bos_org", selectFields,
				new QFilter[] { orgIdFilter });
		if(orgObjArr == null)
			return;
		String orgName = getAccountName();
		orgObjArr.set("name", orgName);
		orgObjArr.set("number", "100");
		SaveServiceHelper.save(new DynamicObject[] { orgObjArr });
		selectFields = "id,fullname,longnumber";
		DynamicObject[] orgStcObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields,
				new QFilter[] { new QFilter("org", "=", Long.valueOf(ROOT_ORG_ID)) });
		if (orgStcObjArr == null || orgStcObjArr.length == 0)
			return;
		for (DynamicObject orgStrc : orgStcObjArr) {
			orgStrc.set("fullname", orgName);
			orgStrc.set("longnumber", Integer.valueOf(100));
		}
		SaveServiceHelper.save(orgStcObjArr);
	}

	/**
	 * Falls back to an empty name when no account matches the request's account id.
	 */
	private String getAccountName() {
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		if (account != null) {
			return account.getAccountName();
		}
		return "";
	}

	/**
	 * Saves the given mode as a string together with showcontent "1,2,3,4" into the root org's app
	 * "15" parameters.
	 */
	private void saveOrgManageMode(int orgManageMode) {
		Map<String, Object> paramMap = new HashMap<>(2);
		paramMap.put("orgmanagemode", Integer.toString(orgManageMode));
		paramMap.put("showcontent", "1,2,3,4");
		SystemParamServiceHelper.saveAppParameter("15", ROOT_ORG_ID, 0L, null, paramMap);
	}
}
