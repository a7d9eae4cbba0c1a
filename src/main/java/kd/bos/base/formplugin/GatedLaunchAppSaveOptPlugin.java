/*
 * Checks and follows up saves of gated-launch app records. A validator added in onAddValidators
 * rejects records with an empty version. After the save transaction, the entities go to
 * GatedLaunchUtils.updateGrayAppUserInfo with the SAVE type.
 */
package kd.bos.base.formplugin;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.portal.util.GatedLaunchUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 保存校验插件
 */
public class GatedLaunchAppSaveOptPlugin extends AbstractOperationServicePlugIn {
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SaveValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        // A null or empty entity array makes no call.
        if(e.getDataEntities() != null && e.getDataEntities().length > 0){
            GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(), OperationTypeEnum.SAVE);
        }
    }

    /**
     * @description: 对灰度发布应用进行保存前校验
     */
    static class SaveValidate extends AbstractValidator {

        @Override
        public void validate() {
            // Only the "save" operation key is checked. Each record is tested on its own, and a
            // null or empty version adds an error for that record alone.
            if("save".equals(this.getOperateKey())){
                for (ExtendedDataEntity dynamicObject : this.dataEntities) {
                    DynamicObject baseData = dynamicObject.getDataEntity();
                    String version = baseData.getString("version");
                    // 版本号
                    if(StringUtils.isEmpty(version)){
                        // "“版本”不能为空。"
                        this.addErrorMessage(dynamicObject, ResManager.loadKDString("“版本”不能为空。", "GatedLaunchAppPlugin_0", BOS_PORTAL_PLUGIN));
                    }
                }
            }
        }
    }


}
