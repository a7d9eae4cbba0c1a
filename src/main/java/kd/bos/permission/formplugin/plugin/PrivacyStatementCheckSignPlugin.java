/*
 * Operation validator that rejects each data entity whose privacy statement already has a signing
 * record. It looks first in the current record table and then in the history table.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *校验用户是否未签署隐私协议，如果未签署隐私则可以操作
 *
 */
public class PrivacyStatementCheckSignPlugin extends AbstractOperationServicePlugIn {
	
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		AbstractValidator validator = new AbstractValidator() {
			@Override
			public void validate() {
				Object pkid;
				for (ExtendedDataEntity dynamicObject : this.dataEntities) {
					pkid = dynamicObject.getBillPkId();
					
					// Each entity is checked by its own primary key, so in a batch only the
					// entities already signed get error messages.
					if(checkPrivacystmtSign(pkid)) {
						addErrorMessage(dynamicObject, ResManager.loadKDString("操作失败，隐私声明已经签署。",
								"PrivacyStatementCheckSignPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
					}
				}
			}
		};
		e.addValidator(validator);
	}
	
	/**
	 * Returns true when either userprivacystmt or userprivacystmthistory holds a row for this
	 * statement id.
	 */
	private boolean checkPrivacystmtSign(Object pkid) {
		//先判断当前签署记录中是否存在该隐私声明
		boolean isSignRecent;
		QFilter privacystamFilter = new QFilter("privacystmt", "=", pkid);
		isSignRecent = QueryServiceHelper.exists("userprivacystmt", new QFilter[] {privacystamFilter});
		if (!isSignRecent) {
			//当前签署记录中不存在时，再判断是否存在历史签署记录
			boolean isSignHistory = QueryServiceHelper.exists("userprivacystmthistory", new QFilter[] {privacystamFilter});
			if (!isSignHistory) {
				return false;
			}
		}
		return true;
	}

}
