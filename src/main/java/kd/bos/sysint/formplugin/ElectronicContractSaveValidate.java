/*
 * Checks each entity passed to the operation: signprovider must be "1", and when fiorg is set, its
 * ffirmname and uniformsocialcreditcode must not be blank. Failures are added as error messages
 * per entity without stopping, so one entity can collect all three.
 */
package kd.bos.sysint.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ElectronicContractSaveValidate extends AbstractValidator {
	
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	@Override
	public void validate() {
		for (ExtendedDataEntity dynamicObject : this.dataEntities) {
			DynamicObject baseData = dynamicObject.getDataEntity();
			// 只支持法大大
			String signprovider = baseData.getString("signprovider");
			// Any other value, including null, adds an error, but the remaining checks for this
			// entity still run.
			if (!"1".equals(signprovider)) {
				this.addErrorMessage(dynamicObject, ResManager.loadKDString("当前签章服务商仅支持法大大。",
						"ElectronicContractSaveValidate_0", BOS_PORTAL_PLUGIN, new Object[0]));
			}
			DynamicObject fiorg = (DynamicObject) baseData.get("fiorg");
			// A missing fiorg skips the name and credit code checks, so only the provider check
			// applies then.
			if (fiorg != null) {
				String name = fiorg.getString("ffirmname");
				String code = fiorg.getString("uniformsocialcreditcode");
				if (StringUtils.isBlank(name)) {
					this.addErrorMessage(dynamicObject, ResManager.loadKDString("请在【业务单元】填写公司名称。",
							"ElectronicContractSaveValidate_1", BOS_PORTAL_PLUGIN, new Object[0]));
				}
				if (StringUtils.isBlank(code)) {
					this.addErrorMessage(dynamicObject, ResManager.loadKDString("请在【业务单元】填写统一社会信用代码。",
							"ElectronicContractSaveValidate_2", BOS_PORTAL_PLUGIN, new Object[0]));
				}
			}
		}
	}

}
