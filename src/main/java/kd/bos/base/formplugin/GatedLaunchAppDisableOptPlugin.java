/*
 * After a disable transaction, hands the records to GatedLaunchUtils.updateGrayAppUserInfo with
 * the DISABLE type; a null or empty entity array makes no call.
 */
package kd.bos.base.formplugin;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.portal.util.GatedLaunchUtils;

/**
 * 灰度发布禁用动作插件
 */
public class GatedLaunchAppDisableOptPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        if(e.getDataEntities() != null && e.getDataEntities().length > 0){
            GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(),
                    OperationTypeEnum.DISABLE);
        }
    }

}
